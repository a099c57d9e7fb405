/*
 * Result of checking a requested selection count against the selection limit.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class MessageSelectionEvaluation(
    val acceptedCount: Int,
    val accepted: Boolean,
    val limitNoticeRequired: Boolean
)
