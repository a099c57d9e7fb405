/*
 * Serializable record of a history span between two chat indexes, with its cause, status, attempt
 * count and next-attempt time.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryGap(
    val chatId: Long,
    val threadScope: String,
    val streamKind: String = "message",
    val startChatIdx: Long,
    val endChatIdx: Long,
    val reason: HistoryGapReason,
    val status: HistoryGapStatus,
    val attemptCount: Int = 0,
    val nextAttemptAt: Long = 0L
)
