/*
 * Runs a prepared query on a caller-supplied connection and turns every returned row into an
 * OutboxOperationEntity. Rows come back as a list in the order the query yields them. The instance
 * holds the SQL text, a timestamp and a row cap, and is itself a suspend function over
 * SQLiteConnection, so the caller picks the connection and context. Each call binds the inputs,
 * resolves columns by name once, steps through all rows and closes its own statement, so nothing
 * is shared between calls.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

internal class OutboxDaoImplDueReconciliationsClosure2(
    private val sql: String,
    private val now: Long,
    private val limit: Int,
) : suspend (SQLiteConnection) -> List<OutboxOperationEntity> {
    override suspend fun invoke(connection: SQLiteConnection): List<OutboxOperationEntity> {
        // Preparing happens outside the try, so if it throws there is no statement to close and
        // the finally block is never entered.
        val _stmt: SQLiteStatement = connection.prepare(sql)
        // SQLite placeholders are numbered from 1, and the counter is moved before each bind so
        // the four values land in positions 1 to 4.
        var _argIndex: Int = 1
        try {
            // The same now value is bound to placeholders 1, 2 and 3, and limit to 4, so the SQL
            // has to order its placeholders that way; putting the limit placeholder first, for
            // example, would bind now as the row cap.
            _stmt.bindLong(_argIndex, now)
            _argIndex = 2
            _stmt.bindLong(_argIndex, now)
            _argIndex = 3
            _stmt.bindLong(_argIndex, now)
            _argIndex = 4
            // limit is widened to Long because integers are bound as 64-bit values.
            _stmt.bindLong(_argIndex, limit.toLong())
            // Column positions are looked up by name once, before stepping, and reused for every
            // row; a missing column name makes the lookup throw before any row is read.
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
            // Stays empty when the query returns no rows, so callers get an empty list, never
            // null.
            val _result: MutableList<OutboxOperationEntity> = mutableListOf()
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
                // Integer columns are read as Long and narrowed with toInt, which keeps only the
                // low 32 bits, so a stored 4294967297 would come back as 1.
                _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                val _tmpNextAttemptAt: Long
                _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
                // This field and securityEpoch, leaseOwner and leaseExpiresAt test isNull first so
                // a NULL column becomes Kotlin null; every other column is read directly.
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
                // Arguments are positional, so their order has to match the OutboxOperationEntity
                // constructor's parameter list.
                _item = OutboxOperationEntity(_tmpOperationId, _tmpCmid, _tmpMessageLocalId, _tmpChatId, _tmpOperationKind,
                    _tmpPayload, _tmpState, _tmpAttemptCount, _tmpNextAttemptAt, _tmpLastErrorCode, _tmpFailureClass,
                    _tmpFailurePolicyVersion, _tmpSecurityEpoch, _tmpRouteKind, _tmpThreadScope, _tmpLeaseOwner,
                    _tmpLeaseExpiresAt, _tmpCreatedAt, _tmpUpdatedAt)
                _result.add(_item)
            }
            return _result
        } finally {
            // Closing in finally releases the statement on every exit, including a failed bind, a
            // missing column or a throw while mapping a row.
            _stmt.close()
        }
    }
}
