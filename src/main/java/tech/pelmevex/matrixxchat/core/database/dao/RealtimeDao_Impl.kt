/*
 * Implements RealtimeDao on a Room database holding, per device, a ledger of realtime events, the
 * backfills each event queues and a checkpoint row. Multi-step operations (committing a frame or
 * boundary, confirming an ack, compacting, and claiming, resolving or failing a backfill lease)
 * run the inherited logic inside one suspending transaction, so their reads and writes land
 * together or not at all. The single-statement reads and writes below each run alone through
 * performSuspending, with the SQL handed to a closure object that binds the arguments. Every SQL
 * statement written here filters by deviceId.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import kotlin.reflect.KClass
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeBackfillEntity
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeCheckpointEntity
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeEventEntity
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeAckCommitOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBackfillFailureOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBackfillLease
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBoundaryCommit
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBoundaryCommitOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeCompactionOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeFrameCommit
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeFrameCommitOutcome

/**
 * A backfill row is due once nextAttemptAt has passed: PENDING rows are due from their commit
 * time, RETRY_WAIT rows from their retry time and IN_FLIGHT rows from their lease expiry, while
 * terminal rows hold Long.MAX_VALUE there.
 */
public class RealtimeDao_Impl(
  __db: RoomDatabase,
) : RealtimeDao() {
  /**
   * The database every operation below runs against; set once in init from the constructor
   * argument.
   */
  private val __db: RoomDatabase

  /**
   * Insert and update adapters are created once per DAO and reused by insertEvent, insertBackfills
   * and updateBackfills.
   */
  private val __insertAdapterOfRealtimeEventEntity: RealtimeDaoImplClosure =
      RealtimeDaoImplClosure()

  private val __insertAdapterOfRealtimeBackfillEntity: RealtimeDaoImplClosure2 =
      RealtimeDaoImplClosure2()

  private val __updateAdapterOfRealtimeBackfillEntity: RealtimeDaoImplClosure3 =
      RealtimeDaoImplClosure3()

  /**
   * Room's upsert tries the insert adapter and, on a unique-key conflict, applies the update
   * adapter, so saving a checkpoint for an existing key replaces the stored one instead of
   * failing.
   */
  private val __upsertAdapterOfRealtimeCheckpointEntity:
      EntityUpsertAdapter<RealtimeCheckpointEntity> =
      EntityUpsertAdapter<RealtimeCheckpointEntity>(RealtimeDaoImplClosure4(),
      RealtimeDaoImplClosure5())
  init {
    this.__db = __db
  }

  /**
   * An exception inside the inherited commit rolls back everything it wrote and reaches the
   * caller.
   */
  public override suspend fun commitBoundary(commit: RealtimeBoundaryCommit): RealtimeBoundaryCommitOutcome = performInTransactionSuspending(__db, {
    super@RealtimeDao_Impl.commitBoundary(commit)
  })

  public override suspend fun commitFrame(commit: RealtimeFrameCommit): RealtimeFrameCommitOutcome = performInTransactionSuspending(__db, {
    super@RealtimeDao_Impl.commitFrame(commit)
  })

  /**
   * One transaction, so the events picked as compactable, the resolved backfills deleted and the
   * events deleted all reflect the same ledger state.
   */
  public override suspend fun compactLedger(
    deviceId: String,
    ackConfirmedBefore: Long,
    limit: Int,
  ): RealtimeCompactionOutcome = performInTransactionSuspending(__db, {
    super@RealtimeDao_Impl.compactLedger(deviceId, ackConfirmedBefore, limit)
  })

  public override suspend fun confirmAck(
    deviceId: String,
    eventId: Long,
    confirmedAt: Long,
  ): RealtimeAckCommitOutcome = performInTransactionSuspending(__db, {
    super@RealtimeDao_Impl.confirmAck(deviceId, eventId, confirmedAt)
  })

  /**
   * Reading the due rows and writing the lease happen in one transaction, so the rows seen as due
   * are the rows that get leased.
   */
  public override suspend fun claimNextBackfill(
    deviceId: String,
    now: Long,
    leaseExpiresAt: Long,
    foregroundChatId: Long?,
    viewportChatIds: List<Long>,
    groupLimit: Int,
  ): RealtimeBackfillLease? = performInTransactionSuspending(__db, {
    super@RealtimeDao_Impl.claimNextBackfill(deviceId, now, leaseExpiresAt, foregroundChatId,
        viewportChatIds, groupLimit)
  })

  public override suspend fun resolveBackfillLease(lease: RealtimeBackfillLease, resolvedAt: Long): Int = performInTransactionSuspending(__db, {
    super@RealtimeDao_Impl.resolveBackfillLease(lease, resolvedAt)
  })

  /**
   * retryAt, maximumAttempts and failureCode pass unchanged to the inherited logic, which decides
   * the outcome inside the transaction.
   */
  public override suspend fun failBackfillLease(
    lease: RealtimeBackfillLease,
    failedAt: Long,
    retryAt: Long,
    maximumAttempts: Int,
    failureCode: String,
  ): RealtimeBackfillFailureOutcome = performInTransactionSuspending(__db, {
    super@RealtimeDao_Impl.failBackfillLease(lease, failedAt, retryAt, maximumAttempts, failureCode)
  })

  /**
   * Each single read here runs read-only and outside a transaction; null means the device has no
   * checkpoint row.
   */
  public override suspend fun checkpoint(deviceId: String): RealtimeCheckpointEntity? {
    val _sql: String = "SELECT * FROM realtime_checkpoints WHERE deviceId = ?"
    return performSuspending(__db, true, false, RealtimeDaoImplCheckpointClosure2(_sql, deviceId))
  }

  public override suspend fun event(deviceId: String, eventId: Long): RealtimeEventEntity? {
    val _sql: String = "SELECT * FROM realtime_events WHERE deviceId = ? AND eventId = ?"
    return performSuspending(__db, true, false, RealtimeDaoImplEventClosure2(_sql, deviceId,
        eventId))
  }

  /**
   * Pages forward: afterEventId is exclusive and ids ascend, so afterEventId 10 with limit 3
   * returns 11, 12 and 13 when present, and the last id returned is the next call's afterEventId.
   */
  public override suspend fun eventsAfter(
    deviceId: String,
    afterEventId: Long,
    limit: Int,
  ): List<RealtimeEventEntity> {
    val _sql: String =
        "SELECT * FROM realtime_events WHERE deviceId = ? AND eventId > ? ORDER BY eventId LIMIT ?"
    return performSuspending(__db, true, false, RealtimeDaoImplEventsAfterClosure2(_sql, deviceId,
        afterEventId, limit))
  }

  /**
   * Sorting by chatId then reason keeps the result order stable for the same rows.
   */
  public override suspend fun backfillsForEvent(deviceId: String, eventId: Long):
      List<RealtimeBackfillEntity> {
    val _sql: String =
        "SELECT * FROM realtime_backfills WHERE deviceId = ? AND eventId = ? ORDER BY chatId, reason"
    return performSuspending(__db, true, false, RealtimeDaoImplBackfillsForEventClosure2(_sql,
        deviceId, eventId))
  }

  /**
   * The foreground chat ranks first; the rest follow in event order.
   */
  public override suspend fun dueBackfills(
    deviceId: String,
    now: Long,
    foregroundChatId: Long?,
    limit: Int,
  ): List<RealtimeBackfillEntity> {
    // foregroundChatId is bound twice; when it is null the CASE test fails for every row, so all
    // rank 1 and order falls to eventId, chatId, reason. With foreground chat 7, a due row for
    // event 9 in chat 7 comes before one for event 5 in chat 3. IN_FLIGHT rows show up only once
    // their lease expiry has passed.
    val _sql: String = """
        |
        |        SELECT * FROM realtime_backfills
        |        WHERE deviceId = ? AND state IN ('PENDING', 'RETRY_WAIT', 'IN_FLIGHT')
        |          AND nextAttemptAt <= ?
        |        ORDER BY CASE WHEN ? IS NOT NULL AND chatId = ? THEN 0 ELSE 1 END,
        |          eventId, chatId, reason
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false, RealtimeDaoImplDueBackfillsClosure2(_sql,
        deviceId, now, foregroundChatId, limit))
  }

  public override suspend fun claimableBackfills(
    deviceId: String,
    chatId: Long,
    reason: String,
    now: Long,
    limit: Int,
  ): List<RealtimeBackfillEntity> {
    // Same due test as dueBackfills, narrowed to one chat and reason group, oldest event first;
    // limit caps how many rows one claim can take.
    val _sql: String = """
        |
        |        SELECT * FROM realtime_backfills
        |        WHERE deviceId = ? AND chatId = ? AND reason = ?
        |          AND state IN ('PENDING', 'RETRY_WAIT', 'IN_FLIGHT')
        |          AND nextAttemptAt <= ?
        |        ORDER BY eventId, chatId, reason
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false, RealtimeDaoImplClaimableBackfillsClosure2(_sql,
        deviceId, chatId, reason, now, limit))
  }

  /**
   * A lease is identified by its claim time and expiry, so rows re-leased by a later claim no
   * longer match.
   */
  public override suspend fun leasedBackfills(
    deviceId: String,
    chatId: Long,
    reason: String,
    throughEventId: Long,
    claimedAt: Long,
    leaseExpiresAt: Long,
  ): List<RealtimeBackfillEntity> {
    // claimedAt and leaseExpiresAt must both match exactly: rows leased at 1000 until 31000 and
    // reclaimed at 32000 carry a new updatedAt and drop out. eventId <= throughEventId caps the
    // rows at that event.
    val _sql: String = """
        |
        |        SELECT * FROM realtime_backfills
        |        WHERE deviceId = ? AND chatId = ? AND reason = ?
        |          AND state = 'IN_FLIGHT' AND eventId <= ?
        |          AND updatedAt = ? AND nextAttemptAt = ?
        |        ORDER BY eventId, chatId, reason
        |        
        """.trimMargin()
    return performSuspending(__db, true, false, RealtimeDaoImplLeasedBackfillsClosure2(_sql,
        deviceId, chatId, reason, throughEventId, claimedAt, leaseExpiresAt))
  }

  /**
   * An event qualifies once every backfill it queued is resolved; compactLedger deletes those
   * resolved backfills before the events themselves.
   */
  public override suspend fun compactableEvents(
    deviceId: String,
    throughEventId: Long,
    ackConfirmedBefore: Long,
    limit: Int,
  ): List<RealtimeEventEntity> {
    // ackConfirmedAt must be set and strictly before the cutoff. An event with no backfills passes
    // NOT EXISTS trivially, while any backfill not yet RESOLVED holds its event back.
    val _sql: String = """
        |
        |        SELECT * FROM realtime_events
        |        WHERE deviceId = ? AND eventId <= ?
        |          AND ackConfirmedAt IS NOT NULL AND ackConfirmedAt < ?
        |          AND NOT EXISTS (
        |              SELECT 1 FROM realtime_backfills backfill
        |              WHERE backfill.deviceId = realtime_events.deviceId
        |                AND backfill.eventId = realtime_events.eventId
        |                AND backfill.state != 'RESOLVED'
        |          )
        |        ORDER BY eventId
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false, RealtimeDaoImplCompactableEventsClosure2(_sql,
        deviceId, throughEventId, ackConfirmedBefore, limit))
  }

  public override suspend fun markAckConfirmed(
    deviceId: String,
    eventId: Long,
    confirmedAt: Long,
  ): Int {
    // The IS NULL guard confirms an event once: a repeat call changes no row, returns 0 and keeps
    // the first confirmedAt.
    val _sql: String =
        "UPDATE realtime_events SET ackConfirmedAt = ?, ackState = 'CONFIRMED' WHERE deviceId = ? AND eventId = ? AND ackConfirmedAt IS NULL"
    // Writes run with read-only off and inside a transaction, as do the inserts, updates and
    // deletes below.
    return performSuspending(__db, false, true, RealtimeDaoImplMarkAckConfirmedClosure2(_sql,
        confirmedAt, deviceId, eventId))
  }

  public override suspend fun insertEvent(event: RealtimeEventEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __insertAdapterOfRealtimeEventEntity.insert(_connection, event)
  })

  public override suspend fun insertBackfills(backfills: List<RealtimeBackfillEntity>): Unit = performSuspending(__db, false, true, { _connection ->
    __insertAdapterOfRealtimeBackfillEntity.insert(_connection, backfills)
  })

  /**
   * Room matches rows by primary key; the count covers only rows actually changed, so rows no
   * longer stored add 0.
   */
  public override suspend fun updateBackfills(backfills: List<RealtimeBackfillEntity>): Int = performSuspending(__db, false, true, { _connection ->
    __updateAdapterOfRealtimeBackfillEntity.handleMultipleAndReturnChanges(_connection, backfills)
  })

  public override suspend fun upsertCheckpoint(checkpoint: RealtimeCheckpointEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __upsertAdapterOfRealtimeCheckpointEntity.upsert(_connection, checkpoint)
  })

  /**
   * The self-join guard deletes an event's resolved backfills only while none of that event's
   * backfills is unresolved: if event 5 has one RESOLVED and one RETRY_WAIT row, neither is
   * deleted.
   */
  public override suspend fun deleteResolvedBackfills(deviceId: String, eventIds: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM realtime_backfills WHERE deviceId = ? AND state = 'RESOLVED' AND eventId IN (")
    val _inputSize: Int = eventIds.size
    // One placeholder per id, bound after deviceId.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND NOT EXISTS (SELECT 1 FROM realtime_backfills unfinished")
    _stringBuilder.append(" WHERE unfinished.deviceId = realtime_backfills.deviceId")
    _stringBuilder.append(" AND unfinished.eventId = realtime_backfills.eventId")
    _stringBuilder.append(" AND unfinished.state != 'RESOLVED')")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true, RealtimeDaoImplDeleteResolvedBackfillsClosure2(_sql,
        deviceId, eventIds))
  }

  /**
   * Re-checks the compactable conditions at delete time and also requires the event to have no
   * backfill rows in any state, so an event whose resolved backfills were not deleted first stays.
   */
  public override suspend fun deleteCompactableEvents(
    deviceId: String,
    eventIds: List<Long>,
    throughEventId: Long,
    ackConfirmedBefore: Long,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM realtime_events WHERE deviceId = ? AND eventId IN (")
    val _inputSize: Int = eventIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND eventId <= ?")
    _stringBuilder.append(" AND ackConfirmedAt IS NOT NULL AND ackConfirmedAt < ?")
    _stringBuilder.append(" AND NOT EXISTS (SELECT 1 FROM realtime_backfills backfill")
    _stringBuilder.append(" WHERE backfill.deviceId = realtime_events.deviceId")
    _stringBuilder.append(" AND backfill.eventId = realtime_events.eventId)")
    val _sql: String = _stringBuilder.toString()
    // With n ids, deviceId binds at 1, the ids at 2 through n+1, throughEventId at n+2 and
    // ackConfirmedBefore at n+3, hence the size argument; three ids put the last two at 5 and 6.
    return performSuspending(__db, false, true,
        RealtimeDaoImplDeleteCompactableEventsClosure2(_sql, deviceId, eventIds, _inputSize,
        throughEventId, ackConfirmedBefore))
  }

  /**
   * No column or return-type converters are needed by this DAO.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
