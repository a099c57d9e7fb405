/*
 * Reasons NotificationQuickReplyPolicy.prepare gives for not queueing a quick reply.
 */
package tech.pelmevex.matrixxchat.core.push

enum class NotificationQuickReplyRejection {
    EMPTY_REPLY,
    ACCOUNT_MISSING,
    ACCOUNT_AMBIGUOUS,
    OUTBOX_UNAVAILABLE
}
