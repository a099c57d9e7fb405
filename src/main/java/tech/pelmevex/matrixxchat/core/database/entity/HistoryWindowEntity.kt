/*
 * Holds one record of history-window state per chat, thread scope and stream kind: the indexed
 * range, boundary markers, paging cursors and last-attempt bookkeeping.
 */
package tech.pelmevex.matrixxchat.core.database.entity

/**
 * Only chatId, threadScope and streamKind must be given; boundaries default to "UNKNOWN",
 * contractVersion to "legacy", and everything else to null, so a fresh record carries no range or
 * cursors.
 */
data class HistoryWindowEntity(
    val chatId: Long,
    val threadScope: String,
    val streamKind: String,
    val oldestChatIdx: Long? = null,
    val newestChatIdx: Long? = null,
    val localOlderBoundary: String = "UNKNOWN",
    val localNewerBoundary: String = "UNKNOWN",
    val serverOlderBoundary: String = "UNKNOWN",
    val serverNewerBoundary: String = "UNKNOWN",
    val snapshotHighWatermark: Long? = null,
    val sourceRevision: String? = null,
    val contractVersion: String = "legacy",
    val olderCursor: String? = null,
    val newerCursor: String? = null,
    val lastRequestKey: String? = null,
    val lastResponseDigest: String? = null,
    val lastAttemptAt: Long? = null,
    val lastSuccessAt: Long? = null,
    val lastError: String? = null,
)
