/*
 * Fills in the coordinator field of an existing NotificationQuickReplyReceiver: injectMembers
 * fetches a coordinator from the provider and hands it to injectCoordinator, which assigns it.
 */
package tech.pelmevex.matrixxchat.system;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class NotificationQuickReplyReceiver_MembersInjector implements MembersInjector<NotificationQuickReplyReceiver> {
  private final Provider<NotificationQuickReplyCoordinator> coordinatorProvider;

  private NotificationQuickReplyReceiver_MembersInjector(
      Provider<NotificationQuickReplyCoordinator> coordinatorProvider) {
    this.coordinatorProvider = coordinatorProvider;
  }

  @Override
  public void injectMembers(NotificationQuickReplyReceiver instance) {
    // The provider is asked again on every injection, so each receiver gets whatever it returns at
    // that moment.
    injectCoordinator(instance, coordinatorProvider.get());
  }

  public static MembersInjector<NotificationQuickReplyReceiver> create(
      Provider<NotificationQuickReplyCoordinator> coordinatorProvider) {
    return new NotificationQuickReplyReceiver_MembersInjector(coordinatorProvider);
  }

  public static void injectCoordinator(NotificationQuickReplyReceiver instance,
      NotificationQuickReplyCoordinator coordinator) {
    // Direct assignment needs the field to be visible from this package, so it cannot be private.
    instance.coordinator = coordinator;
  }
}
