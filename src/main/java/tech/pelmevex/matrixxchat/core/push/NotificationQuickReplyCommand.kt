/*
 * As built by NotificationQuickReplyPolicy.prepare, accountId is the resolved account, replyText
 * is trimmed and non-empty, and the other fields are copied unchanged from the envelope.
 */
package tech.pelmevex.matrixxchat.core.push

import tech.pelmevex.matrixxchat.core.session.AccountId

data class NotificationQuickReplyCommand(
    val accountId: AccountId,
    val conversationId: Long,
    val topicId: String?,
    val replyText: String,
    val notificationMessageId: String,
    val cmid: String,
    val operationId: String,
    val messageLocalId: String,
    val createdAtMillis: Long
)
