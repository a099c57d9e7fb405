/*
 * Describes a missing range of chat indexes, with its reason, attempt count and next retry time.
 * Retryable defaults to true only when the reason is TEMPORARY_UNAVAILABLE, and callers may
 * override it.
 */
package tech.pelmevex.matrixxchat.core.database.history

import tech.pelmevex.matrixxchat.core.model.HistoryGapReason

data class RemoteHistoryGap(
    val startChatIdx: Long,
    val endChatIdx: Long,
    val reason: HistoryGapReason,
    val nextAttemptAt: Long,
    val attemptCount: Int = 0,
    val retryable: Boolean = reason == HistoryGapReason.TEMPORARY_UNAVAILABLE,
)
