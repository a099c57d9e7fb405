/*
 * Declares the hook that injects dependencies into a NotificationQuickReplyReceiver instance.
 */
package tech.pelmevex.matrixxchat.system;

public interface NotificationQuickReplyReceiver_GeneratedInjector {
  void injectNotificationQuickReplyReceiver(NotificationQuickReplyReceiver notificationQuickReplyReceiver);
}
