/*
 * Reads due send candidates from one SQLite query. Invoking the object with a connection prepares
 * the stored SQL, binds the stored time twice and the limit once, and resolves 26 result columns
 * by name. It then turns each row into an OutboxOperationEntity, wrapped with seven nullable bound
 * fields in an OutboxSendCandidateEntity. The statement is closed whether the call returns or
 * throws, while the connection is left to the caller.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity
import tech.pelmevex.matrixxchat.core.database.outbox.OutboxSendCandidateEntity

/** Runs the due-send query, binding [now] to the first two parameters and [limit] to the third. */
internal class OutboxDaoImplDueMessageSendsClosure2(
    private val sql: String,
    private val now: Long,
    private val limit: Int,
) : suspend (SQLiteConnection) -> List<OutboxSendCandidateEntity> {

  /**
   * Each call prepares a fresh statement, so repeated calls rerun the query with the same now and
   * limit. They may return different rows as the table changes between calls.
   */
  override suspend fun invoke(connection: SQLiteConnection): List<OutboxSendCandidateEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    // Positions are one-based. These binds assume the SQL's placeholders are, in order, time, time
    // and limit; adding or moving one means renumbering the binds below.
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, limit.toLong())
      // Indices are resolved once, before stepping. getColumnIndexOrThrow fails fast when the SQL
      // omits or misnames a column, so renaming a column must be done both in the query and here.
      val _cursorIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _cursorIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
      val _cursorIndexOfMessageLocalId: Int = getColumnIndexOrThrow(_stmt, "messageLocalId")
      val _cursorIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _cursorIndexOfOperationKind: Int = getColumnIndexOrThrow(_stmt, "operationKind")
      val _cursorIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
      val _cursorIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _cursorIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
      val _cursorIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
      val _cursorIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
      val _cursorIndexOfFailureClass: Int = getColumnIndexOrThrow(_stmt, "failureClass")
      val _cursorIndexOfFailurePolicyVersion: Int = getColumnIndexOrThrow(_stmt, "failurePolicyVersion")
      val _cursorIndexOfSecurityEpoch: Int = getColumnIndexOrThrow(_stmt, "securityEpoch")
      val _cursorIndexOfRouteKind: Int = getColumnIndexOrThrow(_stmt, "routeKind")
      val _cursorIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
      val _cursorIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "leaseOwner")
      val _cursorIndexOfLeaseExpiresAt: Int = getColumnIndexOrThrow(_stmt, "leaseExpiresAt")
      val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      // These seven columns come back alongside the operation's nineteen. They are read separately
      // into the candidate rather than into the operation.
      val _cursorIndexOfBoundSenderId: Int = getColumnIndexOrThrow(_stmt, "boundSenderId")
      val _cursorIndexOfBoundMessageType: Int = getColumnIndexOrThrow(_stmt, "boundMessageType")
      val _cursorIndexOfBoundCreatedAt: Int = getColumnIndexOrThrow(_stmt, "boundCreatedAt")
      val _cursorIndexOfBoundPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "boundPayloadDigest")
      val _cursorIndexOfBoundThreadScope: Int = getColumnIndexOrThrow(_stmt, "boundThreadScope")
      val _cursorIndexOfBoundIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "boundIsOutgoing")
      val _cursorIndexOfBoundDeliveryState: Int = getColumnIndexOrThrow(_stmt, "boundDeliveryState")
      val _result: MutableList<OutboxSendCandidateEntity> = mutableListOf()
      // Rows are appended in the order the query returns them. With zero rows the loop exits at
      // once and the call yields an empty list.
      while (_stmt.step()) {
        val _item: OutboxSendCandidateEntity
        val _tmpOperation: OutboxOperationEntity
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_cursorIndexOfOperationId)
        val _tmpCmid: String
        _tmpCmid = _stmt.getText(_cursorIndexOfCmid)
        val _tmpMessageLocalId: String
        _tmpMessageLocalId = _stmt.getText(_cursorIndexOfMessageLocalId)
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_cursorIndexOfChatId)
        val _tmpOperationKind: String
        _tmpOperationKind = _stmt.getText(_cursorIndexOfOperationKind)
        val _tmpPayload: String
        _tmpPayload = _stmt.getText(_cursorIndexOfPayload)
        val _tmpState: String
        _tmpState = _stmt.getText(_cursorIndexOfState)
        val _tmpAttemptCount: Int
        // Narrowing to Int keeps the low 32 bits, so only stored values within the Int range
        // round-trip unchanged; for example, 4294967297 becomes 1.
        _tmpAttemptCount = _stmt.getLong(_cursorIndexOfAttemptCount).toInt()
        val _tmpNextAttemptAt: Long
        _tmpNextAttemptAt = _stmt.getLong(_cursorIndexOfNextAttemptAt)
        val _tmpLastErrorCode: String?
        if (_stmt.isNull(_cursorIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null
        } else {
          _tmpLastErrorCode = _stmt.getText(_cursorIndexOfLastErrorCode)
        }
        val _tmpFailureClass: String
        _tmpFailureClass = _stmt.getText(_cursorIndexOfFailureClass)
        val _tmpFailurePolicyVersion: Int
        _tmpFailurePolicyVersion = _stmt.getLong(_cursorIndexOfFailurePolicyVersion).toInt()
        // Optional fields check isNull first, so NULL becomes null rather than being read as a
        // value.
        val _tmpSecurityEpoch: Long?
        if (_stmt.isNull(_cursorIndexOfSecurityEpoch)) {
          _tmpSecurityEpoch = null
        } else {
          _tmpSecurityEpoch = _stmt.getLong(_cursorIndexOfSecurityEpoch)
        }
        val _tmpRouteKind: String
        _tmpRouteKind = _stmt.getText(_cursorIndexOfRouteKind)
        val _tmpThreadScope: String
        _tmpThreadScope = _stmt.getText(_cursorIndexOfThreadScope)
        val _tmpLeaseOwner: String?
        if (_stmt.isNull(_cursorIndexOfLeaseOwner)) {
          _tmpLeaseOwner = null
        } else {
          _tmpLeaseOwner = _stmt.getText(_cursorIndexOfLeaseOwner)
        }
        val _tmpLeaseExpiresAt: Long?
        if (_stmt.isNull(_cursorIndexOfLeaseExpiresAt)) {
          _tmpLeaseExpiresAt = null
        } else {
          _tmpLeaseExpiresAt = _stmt.getLong(_cursorIndexOfLeaseExpiresAt)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_cursorIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt)
        // The nineteen arguments follow the OutboxOperationEntity constructor's order exactly.
        // Most are String or Long, so a mismatch in order would not be caught by the types.
        _tmpOperation =
            OutboxOperationEntity(_tmpOperationId,_tmpCmid,_tmpMessageLocalId,_tmpChatId,_tmpOperationKind,_tmpPayload,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastErrorCode,_tmpFailureClass,_tmpFailurePolicyVersion,_tmpSecurityEpoch,_tmpRouteKind,_tmpThreadScope,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpCreatedAt,_tmpUpdatedAt)
        // The sender id and the bound created time are both read as Long, and each stays null when
        // the query supplies NULL for that column.
        val _tmpBoundSenderId: Long?
        if (_stmt.isNull(_cursorIndexOfBoundSenderId)) {
          _tmpBoundSenderId = null
        } else {
          _tmpBoundSenderId = _stmt.getLong(_cursorIndexOfBoundSenderId)
        }
        val _tmpBoundMessageType: String?
        if (_stmt.isNull(_cursorIndexOfBoundMessageType)) {
          _tmpBoundMessageType = null
        } else {
          _tmpBoundMessageType = _stmt.getText(_cursorIndexOfBoundMessageType)
        }
        val _tmpBoundCreatedAt: Long?
        if (_stmt.isNull(_cursorIndexOfBoundCreatedAt)) {
          _tmpBoundCreatedAt = null
        } else {
          _tmpBoundCreatedAt = _stmt.getLong(_cursorIndexOfBoundCreatedAt)
        }
        val _tmpBoundPayloadDigest: String?
        if (_stmt.isNull(_cursorIndexOfBoundPayloadDigest)) {
          _tmpBoundPayloadDigest = null
        } else {
          _tmpBoundPayloadDigest = _stmt.getText(_cursorIndexOfBoundPayloadDigest)
        }
        val _tmpBoundThreadScope: String?
        if (_stmt.isNull(_cursorIndexOfBoundThreadScope)) {
          _tmpBoundThreadScope = null
        } else {
          _tmpBoundThreadScope = _stmt.getText(_cursorIndexOfBoundThreadScope)
        }
        // A stored 0 maps to false, 1 maps to true, and NULL stays null, so callers can tell a
        // missing flag from a false one.
        val _tmpBoundIsOutgoing: Boolean?
        if (_stmt.isNull(_cursorIndexOfBoundIsOutgoing)) {
          _tmpBoundIsOutgoing = null
        } else {
          _tmpBoundIsOutgoing = _stmt.getLong(_cursorIndexOfBoundIsOutgoing).toInt() != 0
        }
        val _tmpBoundDeliveryState: String?
        if (_stmt.isNull(_cursorIndexOfBoundDeliveryState)) {
          _tmpBoundDeliveryState = null
        } else {
          _tmpBoundDeliveryState = _stmt.getText(_cursorIndexOfBoundDeliveryState)
        }
        // The candidate takes the operation first, then the seven bound values in column order.
        // Same-typed neighbours such as boundPayloadDigest and boundThreadScope would swap
        // silently if that order changed.
        _item =
            OutboxSendCandidateEntity(_tmpOperation,_tmpBoundSenderId,_tmpBoundMessageType,_tmpBoundCreatedAt,_tmpBoundPayloadDigest,_tmpBoundThreadScope,_tmpBoundIsOutgoing,_tmpBoundDeliveryState)
        _result.add(_item)
      }
      return _result
    } finally {
      // Closing in finally releases the statement even when a column lookup or row read throws
      // partway through the loop, in which case no half-built list is returned.
      _stmt.close()
    }
  }
}
