/*
 * Builds SessionVoiceRecorder instances from an AccountSessionManager typed to AccountGraph.
 * create keeps the manager provider, and each get resolves a manager and hands it to newInstance,
 * which constructs a new recorder.
 */
package tech.pelmevex.matrixxchat.session;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.pelmevex.matrixxchat.core.session.AccountSessionManager;

public final class SessionVoiceRecorder_Factory implements Factory<SessionVoiceRecorder> {
  private final Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider;

  private SessionVoiceRecorder_Factory(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public SessionVoiceRecorder get() {
    // Each call produces a new recorder; a shared manager comes back only if the provider itself
    // is scoped.
    return newInstance(sessionManagerProvider.get());
  }

  public static SessionVoiceRecorder_Factory create(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    return new SessionVoiceRecorder_Factory(sessionManagerProvider);
  }

  public static SessionVoiceRecorder newInstance(
      AccountSessionManager<AccountGraph> sessionManager) {
    return new SessionVoiceRecorder(sessionManager);
  }
}
