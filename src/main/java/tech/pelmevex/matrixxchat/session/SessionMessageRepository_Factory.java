/*
 * Builds SessionMessageRepository instances from an AccountSessionManager typed to AccountGraph.
 * create keeps the manager provider, and each get resolves a manager and hands it to newInstance,
 * which constructs a new repository.
 */
package tech.pelmevex.matrixxchat.session;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.pelmevex.matrixxchat.core.session.AccountSessionManager;

public final class SessionMessageRepository_Factory implements Factory<SessionMessageRepository> {
  private final Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider;

  private SessionMessageRepository_Factory(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public SessionMessageRepository get() {
    return newInstance(sessionManagerProvider.get());
  }

  public static SessionMessageRepository_Factory create(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    return new SessionMessageRepository_Factory(sessionManagerProvider);
  }

  /**
   * This factory has the same single-manager shape as the conversation repository and voice
   * recorder factories; the repository receives only the session manager.
   */
  public static SessionMessageRepository newInstance(
      AccountSessionManager<AccountGraph> sessionManager) {
    return new SessionMessageRepository(sessionManager);
  }
}
