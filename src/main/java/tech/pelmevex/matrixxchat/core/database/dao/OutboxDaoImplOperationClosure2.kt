/*
 * Looks up at most one OutboxOperationEntity by binding a single text identifier into a prepared
 * query and mapping the first row returned, or returning null when there is none. The instance
 * holds the SQL and the identifier and is itself a suspend function over SQLiteConnection, so the
 * caller chooses the connection and context. Columns are resolved by name before the row is read,
 * and the statement is closed whichever way the call ends.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

internal class OutboxDaoImplOperationClosure2(
    private val sql: String,
    private val operationId: String,
) : suspend (SQLiteConnection) -> OutboxOperationEntity? {
    override suspend fun invoke(connection: SQLiteConnection): OutboxOperationEntity? {
        // Preparing sits outside the try, so a failed prepare leaves nothing to close and skips
        // the finally block.
        val _stmt: SQLiteStatement = connection.prepare(sql)
        var _argIndex: Int = 1
        try {
            // operationId is bound as text to placeholder 1, the only value this closure binds.
            _stmt.bindText(_argIndex, operationId)
            // Each column position is looked up by name once; if the result lacks one of these
            // names the lookup throws before any row is read.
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
            val _result: OutboxOperationEntity?
            if (_stmt.step()) {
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
                // attemptCount and failurePolicyVersion are read as Long and narrowed with toInt,
                // which keeps the low 32 bits, so a stored 4294967298 would become 2.
                _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                val _tmpNextAttemptAt: Long
                _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
                // Nullable fields test isNull first so a NULL column becomes Kotlin null;
                // lastErrorCode, securityEpoch, leaseOwner and leaseExpiresAt are the only ones
                // read this way.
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
                // The constructor arguments are positional, so their order must follow
                // OutboxOperationEntity's parameter list.
                _result = OutboxOperationEntity(_tmpOperationId, _tmpCmid, _tmpMessageLocalId, _tmpChatId, _tmpOperationKind,
                    _tmpPayload, _tmpState, _tmpAttemptCount, _tmpNextAttemptAt, _tmpLastErrorCode, _tmpFailureClass,
                    _tmpFailurePolicyVersion, _tmpSecurityEpoch, _tmpRouteKind, _tmpThreadScope, _tmpLeaseOwner,
                    _tmpLeaseExpiresAt, _tmpCreatedAt, _tmpUpdatedAt)
            } else {
                // No matching row yields null rather than an exception, so callers have to handle
                // the missing case.
                _result = null
            }
            return _result
        } finally {
            // The statement is released on every exit, including a throw from binding, column
            // lookup or row mapping.
            _stmt.close()
        }
    }
}
