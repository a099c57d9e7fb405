/*
 * Reads due reconciliation candidates from one SQLite query into a list. The class is itself a
 * suspending function of a connection. Invoking it prepares the stored SQL, binds the stored time
 * and limit, and resolves each result column by name. It then steps through the rows, building an
 * OutboxOperationEntity plus four nullable bound fields into one
 * OutboxReconciliationCandidateEntity per row. The statement is closed on every outcome, and the
 * fields never change, so the same instance can be invoked again with the same bindings.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity
import tech.pelmevex.matrixxchat.core.database.outbox.OutboxReconciliationCandidateEntity

/** Runs the due-reconciliation query, binding [now] to the first three parameters and [limit] to the fourth. */
internal class OutboxDaoImplDueMessageReconciliationsClosure2(
    private val sql: String,
    private val now: Long,
    private val limit: Int,
) : suspend (SQLiteConnection) -> List<OutboxReconciliationCandidateEntity> {

  /**
   * Returns rows in the order the SQL yields them, and a query that matches nothing gives an empty
   * list. The connection belongs to the caller and is not closed here; only the statement prepared
   * from it is.
   */
  override suspend fun invoke(connection: SQLiteConnection): List<OutboxReconciliationCandidateEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    // Parameter positions are one-based, and _argIndex is kept in step with each bind so every
    // placeholder's position stays explicit. If the SQL gains or drops a placeholder, these binds
    // and their positions must change with it.
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, now)
      _argIndex = 4
      _stmt.bindLong(_argIndex, limit.toLong())
      // Columns are looked up by name, not position, so the SQL must name each column exactly as
      // spelled here. A missing name throws before any row is read, and the finally block still
      // closes the statement. The lookups run once, outside the loop, because the indices are the
      // same for every row.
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
      val _cursorIndexOfBoundPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "boundPayloadDigest")
      val _cursorIndexOfBoundThreadScope: Int = getColumnIndexOrThrow(_stmt, "boundThreadScope")
      val _cursorIndexOfBoundIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "boundIsOutgoing")
      val _cursorIndexOfBoundDeliveryState: Int = getColumnIndexOrThrow(_stmt, "boundDeliveryState")
      val _result: MutableList<OutboxReconciliationCandidateEntity> = mutableListOf()
      // step() moves to the next row and returns false when the rows run out, so each pass of the
      // loop maps exactly one row.
      while (_stmt.step()) {
        val _item: OutboxReconciliationCandidateEntity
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
        // The column is read as a 64-bit integer and then narrowed. Kotlin keeps the low 32 bits,
        // so a stored 4294967298 would become 2.
        _tmpAttemptCount = _stmt.getLong(_cursorIndexOfAttemptCount).toInt()
        val _tmpNextAttemptAt: Long
        _tmpNextAttemptAt = _stmt.getLong(_cursorIndexOfNextAttemptAt)
        // Nullable columns are tested with isNull before reading, so a SQL NULL maps to Kotlin
        // null instead of being read as a value. The same pattern repeats for each optional field
        // below.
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
        // Arguments are passed by position, in the column order above. Many neighbours share a
        // type (String or Long), so swapping two same-typed constructor parameters would still
        // compile but put values in the wrong fields.
        _tmpOperation =
            OutboxOperationEntity(_tmpOperationId,_tmpCmid,_tmpMessageLocalId,_tmpChatId,_tmpOperationKind,_tmpPayload,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastErrorCode,_tmpFailureClass,_tmpFailurePolicyVersion,_tmpSecurityEpoch,_tmpRouteKind,_tmpThreadScope,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpCreatedAt,_tmpUpdatedAt)
        // The bound columns are read after the operation is built and stay nullable, since a row
        // may carry NULL in any of them.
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
        // The flag is stored as an integer. A 0 reads as false, a 1 reads as true, and NULL reads
        // as null, which keeps an absent value apart from false.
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
        _item =
            OutboxReconciliationCandidateEntity(_tmpOperation,_tmpBoundPayloadDigest,_tmpBoundThreadScope,_tmpBoundIsOutgoing,_tmpBoundDeliveryState)
        _result.add(_item)
      }
      // The finally block runs after this return, so the list is complete before the statement is
      // closed.
      return _result
    } finally {
      // Closing here releases the prepared statement on success and on any exception thrown by
      // binding, column lookup or row reading.
      _stmt.close()
    }
  }
}
