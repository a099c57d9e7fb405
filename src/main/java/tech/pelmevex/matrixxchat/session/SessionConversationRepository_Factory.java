/*
 * Builds SessionConversationRepository instances from an AccountSessionManager typed to
 * AccountGraph. create keeps the manager provider, and each get resolves a manager and passes it
 * to newInstance, which constructs a new repository.
 */
package tech.pelmevex.matrixxchat.session;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.pelmevex.matrixxchat.core.session.AccountSessionManager;

public final class SessionConversationRepository_Factory implements Factory<SessionConversationRepository> {
  private final Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider;

  private SessionConversationRepository_Factory(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public SessionConversationRepository get() {
    // The manager is fetched again on every get; whether the same manager comes back depends on
    // the provider's scope.
    return newInstance(sessionManagerProvider.get());
  }

  public static SessionConversationRepository_Factory create(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    return new SessionConversationRepository_Factory(sessionManagerProvider);
  }

  public static SessionConversationRepository newInstance(
      AccountSessionManager<AccountGraph> sessionManager) {
    return new SessionConversationRepository(sessionManager);
  }
}
