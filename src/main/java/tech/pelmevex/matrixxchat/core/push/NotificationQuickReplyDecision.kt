/*
 * Result of preparing a quick reply: either a command to queue, or one rejection reason.
 */
package tech.pelmevex.matrixxchat.core.push

sealed interface NotificationQuickReplyDecision {
    data class Queue(val command: NotificationQuickReplyCommand) : NotificationQuickReplyDecision
    data class Reject(val reason: NotificationQuickReplyRejection) : NotificationQuickReplyDecision
}
