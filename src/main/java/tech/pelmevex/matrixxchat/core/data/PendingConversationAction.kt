/*
 * Carries a conversation action's key, operation id, chat, kind and desired numeric value.
 */
package tech.pelmevex.matrixxchat.core.data

data class PendingConversationAction(
    val actionKey: String,
    val operationId: String,
    val chatId: Long,
    val kind: ConversationActionKind,
    val desiredValue: Long,
)
