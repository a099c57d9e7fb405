/*
 * Implements the outbox data-access interface over Room by running hand-written SQL against the
 * outbox_operations table, sometimes left-joined to messages. Reads go through performSuspending
 * as read-only calls outside a transaction; updates run writable inside a transaction and return
 * the number of rows changed. Operations move through string states: QUEUED or RETRY_WAIT rows are
 * picked for sending, SENDING rows with a lapsed lease become RESULT_UNKNOWN, and RESULT_UNKNOWN
 * rows are claimed as RECONCILING under a lease and later released back. Each selection query and
 * each guarded update share the same lease test, a lease that is null or ends strictly before the
 * given time, so callers see a row only while it is still claimable.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity
import tech.pelmevex.matrixxchat.core.database.outbox.OutboxReconciliationCandidateEntity
import tech.pelmevex.matrixxchat.core.database.outbox.OutboxSendCandidateEntity

/**
 * Each query builds its SQL string per call and either binds and reads inline or hands the SQL and
 * arguments to a closure class that does the work on the connection.
 */
internal class OutboxDao_Impl(
    __db: RoomDatabase
) : OutboxDao {
    /**
     * The database that every performSuspending call runs against; it is set once in init and
     * never reassigned.
     */
    private val db: RoomDatabase


    init {
        this.db = __db
    }


    /**
     * Looks up one operation by its id and returns null when no row matches.
     */
    override suspend fun operation(operationId: String): OutboxOperationEntity? {
        val _sql: String = "SELECT * FROM outbox_operations WHERE operationId = ?"
        return performSuspending(db, true, false, OutboxDaoImplOperationClosure2(_sql, operationId))
    }

    /**
     * Returns operations of any kind and route that are waiting to send, oldest createdAt first,
     * at most limit rows. With now = 1000, a row with nextAttemptAt = 1000 qualifies, but a row
     * whose leaseExpiresAt is also 1000 does not, because the lease test is strict.
     */
    override suspend fun due(now: Long, limit: Int): List<OutboxOperationEntity> {
        val _sql: String = """
        |
        |        SELECT * FROM outbox_operations
        |        WHERE state IN ('QUEUED', 'RETRY_WAIT')
        |          AND nextAttemptAt <= ?
        |          AND (leaseExpiresAt IS NULL OR leaseExpiresAt < ?)
        |        ORDER BY createdAt ASC
        |        LIMIT ?
        |        
        """.trimMargin()
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The same now is bound to both the nextAttemptAt and the lease placeholders,
                // followed by limit, in the order they appear in the SQL.
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, now)
                _argIndex = 2
                _stmt.bindLong(_argIndex, now)
                _argIndex = 3
                _stmt.bindLong(_argIndex, limit.toLong())
                // Columns are found by name once before stepping, so the column order of SELECT *
                // does not matter; a missing column throws before any row is read.
                val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
                val _columnIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
                val _columnIndexOfMessageLocalId: Int = getColumnIndexOrThrow(_stmt, "messageLocalId")
                val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
                val _columnIndexOfOperationKind: Int = getColumnIndexOrThrow(_stmt, "operationKind")
                val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
                val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
                val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
                val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
                val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
                val _columnIndexOfFailureClass: Int = getColumnIndexOrThrow(_stmt, "failureClass")
                val _columnIndexOfFailurePolicyVersion: Int = getColumnIndexOrThrow(_stmt, "failurePolicyVersion")
                val _columnIndexOfSecurityEpoch: Int = getColumnIndexOrThrow(_stmt, "securityEpoch")
                val _columnIndexOfRouteKind: Int = getColumnIndexOrThrow(_stmt, "routeKind")
                val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
                val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "leaseOwner")
                val _columnIndexOfLeaseExpiresAt: Int = getColumnIndexOrThrow(_stmt, "leaseExpiresAt")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: MutableList<OutboxOperationEntity> = mutableListOf()
                // Each step reads one row; when nothing matches, the loop never runs and an empty
                // list is returned.
                while (_stmt.step()) {
                    val _item: OutboxOperationEntity
                    val _tmpOperationId: String
                    _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
                    val _tmpCmid: String
                    _tmpCmid = _stmt.getText(_columnIndexOfCmid)
                    val _tmpMessageLocalId: String
                    _tmpMessageLocalId = _stmt.getText(_columnIndexOfMessageLocalId)
                    val _tmpChatId: Long
                    _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
                    val _tmpOperationKind: String
                    _tmpOperationKind = _stmt.getText(_columnIndexOfOperationKind)
                    val _tmpPayload: String
                    _tmpPayload = _stmt.getText(_columnIndexOfPayload)
                    val _tmpState: String
                    _tmpState = _stmt.getText(_columnIndexOfState)
                    val _tmpAttemptCount: Int
                    // attemptCount is read as a 64-bit value and narrowed to Int;
                    // beginReconciliation caps the stored count at 2147483647 so that it fits.
                    _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                    val _tmpNextAttemptAt: Long
                    _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
                    // Only the nullable columns are checked with isNull before reading; the other
                    // columns are read directly as text or long values.
                    val _tmpLastErrorCode: String?
                    if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
                        _tmpLastErrorCode = null
                    } else {
                        _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
                    }
                    val _tmpFailureClass: String
                    _tmpFailureClass = _stmt.getText(_columnIndexOfFailureClass)
                    val _tmpFailurePolicyVersion: Int
                    _tmpFailurePolicyVersion = _stmt.getLong(_columnIndexOfFailurePolicyVersion).toInt()
                    val _tmpSecurityEpoch: Long?
                    if (_stmt.isNull(_columnIndexOfSecurityEpoch)) {
                        _tmpSecurityEpoch = null
                    } else {
                        _tmpSecurityEpoch = _stmt.getLong(_columnIndexOfSecurityEpoch)
                    }
                    val _tmpRouteKind: String
                    _tmpRouteKind = _stmt.getText(_columnIndexOfRouteKind)
                    val _tmpThreadScope: String
                    _tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
                    val _tmpLeaseOwner: String?
                    if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
                        _tmpLeaseOwner = null
                    } else {
                        _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
                    }
                    val _tmpLeaseExpiresAt: Long?
                    if (_stmt.isNull(_columnIndexOfLeaseExpiresAt)) {
                        _tmpLeaseExpiresAt = null
                    } else {
                        _tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    // Arguments are positional and must follow the entity constructor's parameter
                    // order exactly.
                    _item =
                        OutboxOperationEntity(_tmpOperationId,_tmpCmid,_tmpMessageLocalId,_tmpChatId,_tmpOperationKind,_tmpPayload,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastErrorCode,_tmpFailureClass,_tmpFailurePolicyVersion,_tmpSecurityEpoch,_tmpRouteKind,_tmpThreadScope,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpCreatedAt,_tmpUpdatedAt)
                    _result.add(_item)
                }
                // The list is the block's result; the finally clause closes the statement whether
                // reading succeeds or throws.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Like due, but limited to standard-route SEND_MESSAGE operations, and carries the linked
     * message's fields as bound* columns. The LEFT JOIN keeps an operation even when no message
     * matches all three of localId, cmid and chatId, and its bound* columns then come back null.
     * operationId breaks ties on createdAt so that rows with equal timestamps come out in a
     * repeatable order.
     */
    override suspend fun dueMessageSends(now: Long, limit: Int): List<OutboxSendCandidateEntity> {
        val _sql: String = """
        |
        |        SELECT o.*,
        |               m.senderId AS boundSenderId,
        |               m.type AS boundMessageType,
        |               m.createdAt AS boundCreatedAt,
        |               m.payloadDigest AS boundPayloadDigest,
        |               m.threadScope AS boundThreadScope,
        |               m.isOutgoing AS boundIsOutgoing,
        |               m.deliveryState AS boundDeliveryState
        |        FROM outbox_operations AS o
        |        LEFT JOIN messages AS m
        |          ON m.localId = o.messageLocalId
        |         AND m.cmid = o.cmid
        |         AND m.chatId = o.chatId
        |        WHERE o.operationKind = 'SEND_MESSAGE'
        |          AND o.routeKind = 'STANDARD'
        |          AND o.state IN ('QUEUED', 'RETRY_WAIT')
        |          AND o.nextAttemptAt <= ?
        |          AND (o.leaseExpiresAt IS NULL OR o.leaseExpiresAt < ?)
        |        ORDER BY o.createdAt ASC, o.operationId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
        return performSuspending(db, true, false, OutboxDaoImplDueMessageSendsClosure2(_sql, now, limit))
    }

    /**
     * Selects rows needing reconciliation: RESULT_UNKNOWN rows whose retry time has come and which
     * hold no live lease, plus RECONCILING rows whose lease has run out. A RECONCILING row with a
     * null lease is never returned. The SQL has three time placeholders and a limit.
     */
    override suspend fun dueReconciliations(now: Long, limit: Int): List<OutboxOperationEntity> {
        val _sql: String = """
        |
        |        SELECT * FROM outbox_operations
        |        WHERE (
        |            state = 'RESULT_UNKNOWN'
        |            AND nextAttemptAt <= ?
        |            AND (leaseExpiresAt IS NULL OR leaseExpiresAt < ?)
        |        ) OR (
        |            state = 'RECONCILING'
        |            AND leaseExpiresAt IS NOT NULL
        |            AND leaseExpiresAt < ?
        |        )
        |        ORDER BY createdAt ASC
        |        LIMIT ?
        |        
        """.trimMargin()
        return performSuspending(db, true, false, OutboxDaoImplDueReconciliationsClosure2(_sql, now, limit))
    }

    /**
     * Same selection as dueReconciliations, limited to standard-route SEND_MESSAGE rows, with the
     * joined message's digest, thread scope, direction and delivery state attached. Ordering
     * matches dueMessageSends, so ties are broken by operationId.
     */
    override suspend fun dueMessageReconciliations(now: Long, limit: Int): List<OutboxReconciliationCandidateEntity> {
        val _sql: String = """
        |
        |        SELECT o.*,
        |               m.payloadDigest AS boundPayloadDigest,
        |               m.threadScope AS boundThreadScope,
        |               m.isOutgoing AS boundIsOutgoing,
        |               m.deliveryState AS boundDeliveryState
        |        FROM outbox_operations AS o
        |        LEFT JOIN messages AS m
        |          ON m.localId = o.messageLocalId
        |         AND m.cmid = o.cmid
        |         AND m.chatId = o.chatId
        |        WHERE o.operationKind = 'SEND_MESSAGE'
        |          AND o.routeKind = 'STANDARD'
        |          AND (
        |            (
        |              o.state = 'RESULT_UNKNOWN'
        |              AND o.nextAttemptAt <= ?
        |              AND (o.leaseExpiresAt IS NULL OR o.leaseExpiresAt < ?)
        |            ) OR (
        |              o.state = 'RECONCILING'
        |              AND o.leaseExpiresAt IS NOT NULL
        |              AND o.leaseExpiresAt < ?
        |            )
        |          )
        |        ORDER BY o.createdAt ASC, o.operationId ASC
        |        LIMIT ?
        |        
        """.trimMargin()
        return performSuspending(db, true, false, OutboxDaoImplDueMessageReconciliationsClosure2(_sql, now, limit))
    }

    /**
     * True while any standard-route send is in flight or unresolved, including SENDING rows whose
     * lease has not yet lapsed; EXISTS yields 0 or 1 and does no time filtering.
     */
    override suspend fun hasOutstandingMessageReconciliations(): Boolean {
        val _sql: String = """
        |
        |        SELECT EXISTS(
        |            SELECT 1
        |            FROM outbox_operations
        |            WHERE operationKind = 'SEND_MESSAGE'
        |              AND routeKind = 'STANDARD'
        |              AND state IN ('SENDING', 'RESULT_UNKNOWN', 'RECONCILING')
        |        )
        |        
        """.trimMargin()
        return performSuspending(db, true, false, OutboxDaoImplHasOutstandingMessageReconciliationsClosure2(_sql))
    }

    /**
     * True while any standard-route send is queued or waiting to retry, whatever its
     * nextAttemptAt, so it can be true even when dueMessageSends returns nothing yet.
     */
    override suspend fun hasOutstandingMessageSends(): Boolean {
        val _sql: String = """
        |
        |        SELECT EXISTS(
        |            SELECT 1
        |            FROM outbox_operations
        |            WHERE operationKind = 'SEND_MESSAGE'
        |              AND routeKind = 'STANDARD'
        |              AND state IN ('QUEUED', 'RETRY_WAIT')
        |        )
        |        
        """.trimMargin()
        return performSuspending(db, true, false, OutboxDaoImplHasOutstandingMessageSendsClosure2(_sql))
    }

    /**
     * Counts rows of every kind and route in any state other than DELIVERED or CANCELLED, so
     * RESULT_UNKNOWN and RECONCILING rows are included.
     */
    override suspend fun pendingCount(): Int {
        val _sql: String = "SELECT COUNT(*) FROM outbox_operations WHERE state NOT IN ('DELIVERED', 'CANCELLED')"
        return performSuspending(db, true, false, OutboxDaoImplPendingCountClosure2(_sql))
    }

    /**
     * Bulk-moves every SENDING row whose lease has lapsed to RESULT_UNKNOWN and clears the lease,
     * so these rows are then picked by dueReconciliations and not by due or dueMessageSends. A
     * SENDING row with a null lease is left unchanged. The return value is the number of rows
     * moved, and 0 when none match.
     */
    override suspend fun recoverExpiredSendingAsUnknown(
        now: Long,
        nextAttemptAt: Long,
        errorCode: String,
    ): Int {
        val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'RESULT_UNKNOWN', nextAttemptAt = ?,
        |            lastErrorCode = ?, failureClass = 'RESULT_UNKNOWN',
        |            failurePolicyVersion = 1, leaseOwner = NULL, leaseExpiresAt = NULL,
        |            updatedAt = ?
        |        WHERE state = 'SENDING'
        |          AND leaseExpiresAt IS NOT NULL
        |          AND leaseExpiresAt < ?
        |        
        """.trimMargin()
        return performSuspending(db, false, true, OutboxDaoImplRecoverExpiredSendingAsUnknownClosure2(_sql,
                nextAttemptAt, errorCode, now))
    }

    /**
     * Marks a single SENDING operation as RESULT_UNKNOWN and clears its lease. It returns 0
     * without changing anything if the id is unknown or the row has already left SENDING.
     */
    override suspend fun recordAmbiguousResult(
        operationId: String,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long,
    ): Int {
        val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'RESULT_UNKNOWN', nextAttemptAt = ?,
        |            lastErrorCode = ?, failureClass = 'RESULT_UNKNOWN',
        |            failurePolicyVersion = 1, leaseOwner = NULL, leaseExpiresAt = NULL,
        |            updatedAt = ?
        |        WHERE operationId = ? AND state = 'SENDING'
        |        
        """.trimMargin()
        return performSuspending(db, false, true, OutboxDaoImplRecordAmbiguousResultClosure2(_sql, nextAttemptAt,
                errorCode, updatedAt, operationId))
    }

    /**
     * Claims one operation for reconciliation by setting the state to RECONCILING and recording
     * the lease. The WHERE clause repeats dueReconciliations' lease tests, so once one caller
     * succeeds and sets a lease that ends after updatedAt, a second caller using the same
     * updatedAt matches nothing and gets 0. attemptCount goes up by one but saturates: 2147483647
     * stays 2147483647 and never overflows.
     */
    override suspend fun beginReconciliation(
        operationId: String,
        leaseOwner: String,
        leaseExpiresAt: Long,
        updatedAt: Long,
    ): Int {
        val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'RECONCILING', leaseOwner = ?, leaseExpiresAt = ?,
        |            attemptCount = CASE
        |                WHEN attemptCount < 2147483647 THEN attemptCount + 1
        |                ELSE 2147483647
        |            END,
        |            updatedAt = ?
        |        WHERE operationId = ? AND (
        |            (state = 'RESULT_UNKNOWN' AND (leaseExpiresAt IS NULL OR leaseExpiresAt < ?))
        |            OR (state = 'RECONCILING' AND leaseExpiresAt IS NOT NULL AND leaseExpiresAt < ?)
        |        )
        |        
        """.trimMargin()
        return performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Placeholders are bound strictly left to right: the lease owner, the lease end,
                // updatedAt for the SET clause, then the operation id for the WHERE clause.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, leaseOwner)
                _argIndex = 2
                _stmt.bindLong(_argIndex, leaseExpiresAt)
                _argIndex = 3
                _stmt.bindLong(_argIndex, updatedAt)
                _argIndex = 4
                _stmt.bindText(_argIndex, operationId)
                // Existing leases are checked for expiry against updatedAt
                _argIndex = 5
                _stmt.bindLong(_argIndex, updatedAt)
                _argIndex = 6
                _stmt.bindLong(_argIndex, updatedAt)
                // A single step runs the UPDATE; it returns no rows.
                _stmt.step()
                val _totalChangedRows: Int
                // Reads the connection's change count after the UPDATE, so 1 means this call
                // claimed the row and 0 means it was not eligible or another caller claimed it
                // first.
                _totalChangedRows = getTotalChangedRows(_connection).toInt()
                _totalChangedRows
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Releases a reconciliation claim back to RESULT_UNKNOWN with a new retry time, but only for
     * the caller that owns the lease. A row with a different or null owner, or in another state,
     * is left untouched and the call returns 0. After nextAttemptAt passes, dueReconciliations can
     * select the row again.
     */
    override suspend fun retryReconciliation(
        operationId: String,
        leaseOwner: String,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long,
    ): Int {
        val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'RESULT_UNKNOWN', nextAttemptAt = ?,
        |            lastErrorCode = ?, failureClass = 'RESULT_UNKNOWN',
        |            failurePolicyVersion = 1, leaseOwner = NULL, leaseExpiresAt = NULL,
        |            updatedAt = ?
        |        WHERE operationId = ?
        |          AND state = 'RECONCILING'
        |          AND leaseOwner = ?
        |        
        """.trimMargin()
        return performSuspending(db, false, true, OutboxDaoImplRetryReconciliationClosure2(_sql, nextAttemptAt,
                errorCode, updatedAt, operationId, leaseOwner))
    }

    /**
     * Both lists are empty: no type converters are needed, since every column maps directly to a
     * text or integer value.
     */
    public companion object {
        public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

        public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
    }
}
