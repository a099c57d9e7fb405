/*
 * Declares the local storage operations history sync needs, all suspending. Most calls address one
 * stream by chat id, thread scope and stream kind, and attempts, failures and snapshot restarts
 * are recorded against that same key with a caller-supplied time.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity
import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity
import tech.pelmevex.matrixxchat.core.database.history.HistoryCommitOutcome
import tech.pelmevex.matrixxchat.core.database.history.HistoryPageCommit

interface HistorySyncLocalStore {
    suspend fun window(chatId: Long, threadScope: String, streamKind: String): HistoryWindowEntity?
    suspend fun upsertGap(gap: SyncGapEntity)
    /**
     * Takes the current time from the caller and caps the returned list at limit.
     */
    suspend fun dueGaps(chatId: Long, threadScope: String, streamKind: String, now: Long, limit: Int): List<SyncGapEntity>
    suspend fun commitPage(commit: HistoryPageCommit): HistoryCommitOutcome
    suspend fun recordAttempt(chatId: Long, threadScope: String, streamKind: String, attemptedAt: Long)
    suspend fun recordFailure(chatId: Long, threadScope: String, streamKind: String, attemptedAt: Long, error: String)
    suspend fun restartSnapshot(chatId: Long, threadScope: String, streamKind: String, attemptedAt: Long, reason: String)
    suspend fun localIdForChatIdx(chatId: Long, chatIdx: Long): String?
}
