/*
 * Runs a caller-supplied query with a chat id and a message local id bound, and turns every result
 * row into an OutboxOperationEntity, in the order the statement yields the rows. The statement is
 * prepared on the given connection and its two parameters are bound by position. Each column's
 * position is then found by name once, and one entity is built per step. The statement is closed
 * in a finally block, so it is released whether reading finishes or throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

@Suppress("SpreadOperator", "UNCHECKED_CAST")
internal fun cancellableMessageSendCandidates(
  _connection: SQLiteConnection,
  sql: String,
  chatId: Long,
  messageLocalId: String,
): List<OutboxOperationEntity> {
  // Prepare runs before the try block, so if it throws there is no statement to close.
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  var _argIndex: Int = 1
  try {
    // chatId goes to the first placeholder and messageLocalId to the second, so the SQL text must
    // list its parameters in that order.
    _stmt.bindLong(_argIndex, chatId)
    _argIndex = 2
    _stmt.bindText(_argIndex, messageLocalId)
    // All nineteen column positions are resolved by name before stepping. getColumnIndexOrThrow
    // throws if the result set lacks any of these names, and the statement is then closed in
    // finally.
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
    // A query that matches nothing returns an empty list rather than null.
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
      // The column is read as a 64-bit integer and narrowed with toInt, which keeps only the low
      // 32 bits.
      _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
      val _tmpNextAttemptAt: Long
      _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
      // lastErrorCode, securityEpoch, leaseOwner and leaseExpiresAt are the only columns checked
      // with isNull first, so SQL NULL in them becomes Kotlin null.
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
      // The arguments are positional, so their order must match the parameter order of
      // OutboxOperationEntity's constructor, not the order of the SQL columns.
      _item =
          OutboxOperationEntity(_tmpOperationId,_tmpCmid,_tmpMessageLocalId,_tmpChatId,_tmpOperationKind,_tmpPayload,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastErrorCode,_tmpFailureClass,_tmpFailurePolicyVersion,_tmpSecurityEpoch,_tmpRouteKind,_tmpThreadScope,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpCreatedAt,_tmpUpdatedAt)
      _result.add(_item)
    }
    return _result
  } finally {
    // Closing here releases the prepared statement after a normal return and after any exception
    // from binding, lookup or reading.
    _stmt.close()
  }
}
