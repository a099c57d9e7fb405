/*
 * Adapts the HistorySyncLocalStore contract onto HistoryDao by forwarding each call with its
 * arguments passed by name and returning the DAO's result unchanged. History windows and gaps are
 * addressed by the triple of chatId, threadScope and streamKind. The class adds no logic, caching
 * or transactions of its own, so ordering and atomicity come from the DAO.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.dao.HistoryDao
import tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity
import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity
import tech.pelmevex.matrixxchat.core.database.history.HistoryCommitOutcome
import tech.pelmevex.matrixxchat.core.database.history.HistoryPageCommit

class RoomHistorySyncLocalStore(private val dao: HistoryDao) : HistorySyncLocalStore {
    /**
     * Yields null when the DAO holds no window for this chatId, threadScope and streamKind triple.
     */
    override suspend fun window(chatId: Long, threadScope: String, streamKind: String): HistoryWindowEntity? =
        dao.window(chatId = chatId, threadScope = threadScope, streamKind = streamKind)

    override suspend fun recordAttempt(
        chatId: Long,
        threadScope: String,
        streamKind: String,
        attemptedAt: Long,
    ) = dao.recordAttempt(
        chatId = chatId,
        threadScope = threadScope,
        streamKind = streamKind,
        attemptedAt = attemptedAt,
    )

    /**
     * The error text reaches the DAO as given. Any trimming or length limit is up to the DAO.
     */
    override suspend fun recordFailure(
        chatId: Long,
        threadScope: String,
        streamKind: String,
        attemptedAt: Long,
        error: String,
    ) = dao.recordFailure(
        chatId = chatId,
        threadScope = threadScope,
        streamKind = streamKind,
        attemptedAt = attemptedAt,
        error = error,
    )

    override suspend fun restartSnapshot(
        chatId: Long,
        threadScope: String,
        streamKind: String,
        attemptedAt: Long,
        reason: String,
    ) = dao.restartSnapshot(
        chatId = chatId,
        threadScope = threadScope,
        streamKind = streamKind,
        attemptedAt = attemptedAt,
        reason = reason,
    )

    /**
     * The whole page goes to the DAO in one call, so how conflicts are resolved into a
     * HistoryCommitOutcome is decided entirely there.
     */
    override suspend fun commitPage(commit: HistoryPageCommit): HistoryCommitOutcome = dao.commitPage(commit)

    override suspend fun localIdForChatIdx(chatId: Long, chatIdx: Long): String? = dao.localIdForChatIdx(
        chatId = chatId,
        chatIdx = chatIdx,
    )

    /**
     * Which gaps count as due at now, and how limit caps the list, is decided by the DAO query.
     * Neither value is checked here.
     */
    override suspend fun dueGaps(
        chatId: Long,
        threadScope: String,
        streamKind: String,
        now: Long,
        limit: Int,
    ): List<SyncGapEntity> = dao.dueGaps(
        chatId = chatId,
        threadScope = threadScope,
        streamKind = streamKind,
        now = now,
        limit = limit,
    )

    /**
     * Insert-or-replace behaviour is whatever HistoryDao.upsertGap defines for the gap's key.
     */
    override suspend fun upsertGap(gap: SyncGapEntity) = dao.upsertGap(gap)
}
