/*
 * Supplies NotificationQuickReplyCoordinator instances to Dagger: get() reads the account session
 * manager from the held provider and hands it to newInstance, which runs the constructor directly.
 */
package tech.pelmevex.matrixxchat.system;

import dagger.internal.Factory;
import dagger.internal.Provider;

import tech.pelmevex.matrixxchat.core.session.AccountSessionManager;
import tech.pelmevex.matrixxchat.session.AccountGraph;

public final class NotificationQuickReplyCoordinator_Factory implements Factory<NotificationQuickReplyCoordinator> {
  /**
   * Resolved once per get() call, not when create() builds the factory.
   */
  private final Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider;

  private NotificationQuickReplyCoordinator_Factory(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public NotificationQuickReplyCoordinator get() {
    return newInstance(sessionManagerProvider.get());
  }

  public static NotificationQuickReplyCoordinator_Factory create(
      Provider<AccountSessionManager<AccountGraph>> sessionManagerProvider) {
    return new NotificationQuickReplyCoordinator_Factory(sessionManagerProvider);
  }

  /**
   * Static, so a caller that already holds a manager can build a coordinator without going through
   * a provider.
   */
  public static NotificationQuickReplyCoordinator newInstance(
      AccountSessionManager<AccountGraph> sessionManager) {
    return new NotificationQuickReplyCoordinator(sessionManager);
  }
}
