/*
 * Persists and reads paged chat history: per-stream history windows, the gaps still to backfill,
 * and the message rows themselves, each keyed by chatId, threadScope and streamKind. The attempt,
 * failure, restart and page-commit steps are the parent's default logic wrapped in one transaction
 * each, so whatever each writes commits or rolls back as a unit. Observers get Flows that re-run
 * their query whenever the named table changes, while the suspend readers return a one-shot
 * snapshot. The IN-list queries build their SQL on each call, with one placeholder per list
 * element.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity
import tech.pelmevex.matrixxchat.core.database.history.HistoryCommitOutcome
import tech.pelmevex.matrixxchat.core.database.history.HistoryPageCommit

public class HistoryDao_Impl(
  __db: RoomDatabase,
) : HistoryDao() {
  private val __db: RoomDatabase

  private val __upsertAdapterOfHistoryWindowEntity: EntityUpsertAdapter<HistoryWindowEntity> =
      EntityUpsertAdapter<HistoryWindowEntity>(HistoryDaoImplClosure(), HistoryDaoImplClosure2())

  private val __upsertAdapterOfSyncGapEntity: EntityUpsertAdapter<SyncGapEntity> =
      EntityUpsertAdapter<SyncGapEntity>(HistoryDaoImplClosure3(), HistoryDaoImplClosure4())

  private val __upsertAdapterOfMessageEntity: EntityUpsertAdapter<MessageEntity> =
      EntityUpsertAdapter<MessageEntity>(HistoryDaoImplClosure5(), HistoryDaoImplClosure6())
  init {
    this.__db = __db
  }

  /**
   * Each of these three runs the parent's default in its own transaction, so if it throws, nothing
   * it wrote is kept.
   */
  public override suspend fun recordAttempt(
    chatId: Long,
    threadScope: String,
    streamKind: String,
    attemptedAt: Long,
  ): Unit = performInTransactionSuspending(__db, {
    super@HistoryDao_Impl.recordAttempt(chatId, threadScope, streamKind, attemptedAt)
  })

  public override suspend fun recordFailure(
    chatId: Long,
    threadScope: String,
    streamKind: String,
    attemptedAt: Long,
    error: String,
  ): Unit = performInTransactionSuspending(__db, {
    super@HistoryDao_Impl.recordFailure(chatId, threadScope, streamKind, attemptedAt, error)
  })

  public override suspend fun restartSnapshot(
    chatId: Long,
    threadScope: String,
    streamKind: String,
    attemptedAt: Long,
    reason: String,
  ): Unit = performInTransactionSuspending(__db, {
    super@HistoryDao_Impl.restartSnapshot(chatId, threadScope, streamKind, attemptedAt, reason)
  })

  /**
   * The outcome is the value the parent's commit returns, handed back once the transaction has
   * committed.
   */
  public override suspend fun commitPage(commit: HistoryPageCommit): HistoryCommitOutcome = performInTransactionSuspending(__db, {
    super@HistoryDao_Impl.commitPage(commit)
  })

  public override fun observeWindow(
    chatId: Long,
    threadScope: String,
    streamKind: String,
  ): Flow<HistoryWindowEntity?> {
    val _sql: String =
        "SELECT * FROM history_windows WHERE chatId = ? AND threadScope = ? AND streamKind = ?"
    // Emits null while no window row exists. It emits again each time history_windows is written,
    // even if this particular row did not change.
    return createFlow(__db, false, arrayOf("history_windows"),
        HistoryDaoImplObserveWindowClosure(_sql, chatId, threadScope, streamKind))
  }

  public override fun observeGaps(
    chatId: Long,
    threadScope: String,
    streamKind: String,
  ): Flow<List<SyncGapEntity>> {
    // Returns the newest gap first, unlike gaps(), which lists gaps by ascending startIdx.
    val _sql: String =
        "SELECT * FROM sync_gaps WHERE chatId = ? AND threadScope = ? AND streamKind = ? ORDER BY startIdx DESC"
    return createFlow(__db, false, arrayOf("sync_gaps"),
        HistoryDaoImplObserveGapsClosure(_sql, chatId, threadScope, streamKind))
  }

  public override suspend fun window(
    chatId: Long,
    threadScope: String,
    streamKind: String,
  ): HistoryWindowEntity? {
    val _sql: String =
        "SELECT * FROM history_windows WHERE chatId = ? AND threadScope = ? AND streamKind = ?"
    // Runs the same query as observeWindow, but reads it once without observing.
    return performSuspending(__db, true, false, HistoryDaoImplWindowClosure2(_sql, chatId,
        threadScope, streamKind))
  }

  public override suspend fun gaps(
    chatId: Long,
    threadScope: String,
    streamKind: String,
  ): List<SyncGapEntity> {
    val _sql: String =
        "SELECT * FROM sync_gaps WHERE chatId = ? AND threadScope = ? AND streamKind = ? ORDER BY startIdx"
    return performSuspending(__db, true, false, HistoryDaoImplGapsClosure2(_sql, chatId,
        threadScope, streamKind))
  }

  public override suspend fun messagesByChatIndexes(chatId: Long, chatIndexes: List<Long>):
      List<MessageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM messages WHERE chatId = ? AND chatIdx IN (")
    val _inputSize: Int = chatIndexes.size
    // For three indexes, appendPlaceholders adds ?,?,? and the SQL becomes chatIdx IN (?,?,?). An
    // empty list gives IN (), which SQLite accepts and which matches nothing.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL must be built before this call because its placeholder count depends on the list
    // size. A very large list can exceed SQLite's bound-parameter limit.
    return performSuspending(__db, true, false, { _connection ->
      messagesByChatIndexesQuery(_connection, _sql, chatId, chatIndexes)
    })
  }

  public override suspend fun messagesByCmids(cmids: List<String>): List<MessageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // Looks up by cmid alone, across all chats, unlike the index lookup above.
    _stringBuilder.append("SELECT * FROM messages WHERE cmid IN (")
    val _inputSize: Int = cmids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false, { _connection ->
      messagesByCmidsQuery(_connection, _sql, cmids)
    })
  }

  public override suspend fun localIdForChatIdx(chatId: Long, chatIdx: Long): String? {
    // LIMIT 1 takes a single row if several share the index, and the result is null when none
    // does.
    val _sql: String = "SELECT localId FROM messages WHERE chatId = ? AND chatIdx = ? LIMIT 1"
    return performSuspending(__db, true, false, { _connection ->
      localIdForChatIdxQuery(_connection, _sql, chatId, chatIdx)
    })
  }

  /**
   * A send whose message the server history already holds is closed as DELIVERED and releases
   * its lease.
   */
  public override suspend fun acknowledgeOutboxesFromHistory(
    chatId: Long,
    cmids: List<String>,
    committedAt: Long,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    // No state condition is applied, so every matching operation in the chat becomes DELIVERED
    // whatever its current state.
    _stringBuilder.append("UPDATE outbox_operations SET state = 'DELIVERED', leaseOwner = NULL,")
    _stringBuilder.append(" leaseExpiresAt = NULL, updatedAt = ? WHERE chatId = ? AND cmid IN (")
    val _inputSize: Int = cmids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Bind order follows the SQL: committedAt for updatedAt, then chatId, then one cmid per
    // placeholder. The number of changed rows is returned.
    return performSuspending(__db, false, true,
        HistoryDaoImplAcknowledgeOutboxesFromHistoryClosure2(_sql, committedAt, chatId, cmids))
  }

  public override suspend fun confirmedCountBefore(
    chatId: Long,
    threadScope: String,
    chatIdx: Long,
  ): Int {
    // A message counts when it is not FAILED and has a server index below the given one. With
    // indexes 10, 11 and 12 plus a FAILED message at 9, a call with 12 returns 2.
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM messages
        |        WHERE chatId = ? AND (? = '' OR threadScope = ?)
        |          AND deliveryState <> 'FAILED' AND chatIdx IS NOT NULL AND chatIdx < ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false, HistoryDaoImplConfirmedCountBeforeClosure2(_sql,
        chatId, threadScope, chatIdx))
  }

  public override suspend fun confirmedCountAfter(
    chatId: Long,
    threadScope: String,
    chatIdx: Long,
  ): Int {
    // Mirrors the count before, but with chatIdx strictly above the given value, so neither count
    // includes the message at that index itself.
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM messages
        |        WHERE chatId = ? AND (? = '' OR threadScope = ?)
        |          AND deliveryState <> 'FAILED' AND chatIdx IS NOT NULL AND chatIdx > ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false, HistoryDaoImplConfirmedCountAfterClosure2(_sql,
        chatId, threadScope, chatIdx))
  }

  /**
   * Rows whose key already exists are updated instead of inserted, through the paired update
   * adapter.
   */
  public override suspend fun upsertMessages(items: List<MessageEntity>): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfMessageEntity.upsert(_connection, items)
  })

  public override suspend fun upsertWindow(window: HistoryWindowEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfHistoryWindowEntity.upsert(_connection, window)
  })

  public override suspend fun upsertGap(gap: SyncGapEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfSyncGapEntity.upsert(_connection, gap)
  })

  public override suspend fun upsertGaps(gaps: List<SyncGapEntity>): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfSyncGapEntity.upsert(_connection, gaps)
  })

  public override suspend fun deleteGap(
    chatId: Long,
    threadScope: String,
    streamKind: String,
    startIdx: Long,
    endIdx: Long,
  ) {
    // Both bounds must match exactly, so a gap that overlaps the range but has other bounds is
    // kept.
    val _sql: String =
        "DELETE FROM sync_gaps WHERE chatId = ? AND threadScope = ? AND streamKind = ? AND startIdx = ? AND endIdx = ?"
    return performSuspending(__db, false, true, HistoryDaoImplDeleteGapClosure2(_sql, chatId,
        threadScope, streamKind, startIdx, endIdx))
  }

  public override suspend fun deleteGaps(
    chatId: Long,
    threadScope: String,
    streamKind: String,
  ) {
    // Clears every gap of the stream in one statement.
    val _sql: String = "DELETE FROM sync_gaps WHERE chatId = ? AND threadScope = ? AND streamKind = ?"
    return performSuspending(__db, false, true, HistoryDaoImplDeleteGapsClosure2(_sql, chatId,
        threadScope, streamKind))
  }

  public override suspend fun dueGaps(
    chatId: Long,
    threadScope: String,
    streamKind: String,
    now: Long,
    limit: Int,
  ): List<SyncGapEntity> {
    // Returns only PENDING gaps whose nextAttemptAt is at or before now. With end indexes 50, 120
    // and 80 and a limit of 2, the rows ending at 120 and 80 are returned. In SQLite a negative
    // limit means no limit.
    val _sql: String = """
        |
        |        SELECT * FROM sync_gaps
        |        WHERE chatId = ? AND threadScope = ? AND streamKind = ?
        |          AND status = 'PENDING' AND nextAttemptAt <= ?
        |        ORDER BY endIdx DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false, HistoryDaoImplDueGapsClosure2(_sql, chatId,
        threadScope, streamKind, now, limit))
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
