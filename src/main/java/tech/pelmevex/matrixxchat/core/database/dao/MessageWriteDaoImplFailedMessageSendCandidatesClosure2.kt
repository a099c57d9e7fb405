/*
 * Runs the given query with a message local id and chat id bound to placeholders 1 and 2, and
 * turns every result row into an OutboxOperationEntity. Each column's position is looked up by
 * name once, before any row is read, and then reused for every row. Rows are added in the order
 * the statement returns them, so any ordering comes from the SQL itself. When no row matches, the
 * result is an empty list, and the statement is closed in every case.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

internal class MessageWriteDaoImplFailedMessageSendCandidatesClosure2(
  private val _sql: String,
  private val messageLocalId: String,
  private val chatId: Long,
) : suspend (SQLiteConnection) -> List<OutboxOperationEntity> {
  override suspend fun invoke(connection: SQLiteConnection): List<OutboxOperationEntity> {
    val stmt = connection.prepare(_sql)
    try {
      // The placeholder positions are set by the SQL: 1 takes the message local id and 2 takes the
      // chat id.
      var _argIndex = 1
      stmt.bindText(_argIndex, messageLocalId)
      _argIndex = 2
      stmt.bindLong(_argIndex, chatId)
      // Each lookup throws if the result has no column with that name, so a query that lacks any
      // of the nineteen mapped columns fails before any row is read.
      val _columnIndexOfOperationId = getColumnIndexOrThrow(stmt, "operationId")
      val _columnIndexOfCmid = getColumnIndexOrThrow(stmt, "cmid")
      val _columnIndexOfMessageLocalId = getColumnIndexOrThrow(stmt, "messageLocalId")
      val _columnIndexOfChatId = getColumnIndexOrThrow(stmt, "chatId")
      val _columnIndexOfOperationKind =
          getColumnIndexOrThrow(stmt, "operationKind")
      val _columnIndexOfPayload = getColumnIndexOrThrow(stmt, "payload")
      val _columnIndexOfState = getColumnIndexOrThrow(stmt, "state")
      val _columnIndexOfAttemptCount = getColumnIndexOrThrow(stmt, "attemptCount")
      val _columnIndexOfNextAttemptAt = getColumnIndexOrThrow(stmt, "nextAttemptAt")
      val _columnIndexOfLastErrorCode = getColumnIndexOrThrow(stmt, "lastErrorCode")
      val _columnIndexOfFailureClass = getColumnIndexOrThrow(stmt, "failureClass")
      val _columnIndexOfFailurePolicyVersion =
          getColumnIndexOrThrow(stmt, "failurePolicyVersion")
      val _columnIndexOfSecurityEpoch = getColumnIndexOrThrow(stmt, "securityEpoch")
      val _columnIndexOfRouteKind = getColumnIndexOrThrow(stmt, "routeKind")
      val _columnIndexOfThreadScope = getColumnIndexOrThrow(stmt, "threadScope")
      val _columnIndexOfLeaseOwner = getColumnIndexOrThrow(stmt, "leaseOwner")
      val _columnIndexOfLeaseExpiresAt = getColumnIndexOrThrow(stmt, "leaseExpiresAt")
      val _columnIndexOfCreatedAt = getColumnIndexOrThrow(stmt, "createdAt")
      val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(stmt, "updatedAt")
      // A new list is built on each call and handed to the caller.
      val _result = mutableListOf<OutboxOperationEntity>()
      // step returns false once the rows run out, which ends the loop; when no row matches, the
      // body never runs.
      while (stmt.step()) {
        val _item: OutboxOperationEntity
        val _tmpOperationId: String
        _tmpOperationId = stmt.getText(_columnIndexOfOperationId)
        val _tmpCmid: String
        _tmpCmid = stmt.getText(_columnIndexOfCmid)
        val _tmpMessageLocalId: String
        _tmpMessageLocalId = stmt.getText(_columnIndexOfMessageLocalId)
        val _tmpChatId: Long
        _tmpChatId = stmt.getLong(_columnIndexOfChatId)
        val _tmpOperationKind: String
        _tmpOperationKind = stmt.getText(_columnIndexOfOperationKind)
        val _tmpPayload: String
        _tmpPayload = stmt.getText(_columnIndexOfPayload)
        val _tmpState: String
        _tmpState = stmt.getText(_columnIndexOfState)
        val _tmpAttemptCount: Int
        // SQLite integers come back as Long and are narrowed here, so a stored 3 becomes 3, while
        // values outside the Int range would wrap.
        _tmpAttemptCount = stmt.getLong(_columnIndexOfAttemptCount).toInt()
        val _tmpNextAttemptAt: Long
        _tmpNextAttemptAt = stmt.getLong(_columnIndexOfNextAttemptAt)
        // Each nullable column is checked with isNull first, so a SQL NULL becomes Kotlin null
        // instead of being read as a value.
        val _tmpLastErrorCode: String?
        if (stmt.isNull(_columnIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null
        } else {
          _tmpLastErrorCode = stmt.getText(_columnIndexOfLastErrorCode)
        }
        val _tmpFailureClass: String
        _tmpFailureClass = stmt.getText(_columnIndexOfFailureClass)
        val _tmpFailurePolicyVersion: Int
        // This uses the same Long-to-Int narrowing as attemptCount.
        _tmpFailurePolicyVersion = stmt.getLong(_columnIndexOfFailurePolicyVersion).toInt()
        val _tmpSecurityEpoch: Long?
        if (stmt.isNull(_columnIndexOfSecurityEpoch)) {
          _tmpSecurityEpoch = null
        } else {
          _tmpSecurityEpoch = stmt.getLong(_columnIndexOfSecurityEpoch)
        }
        val _tmpRouteKind: String
        _tmpRouteKind = stmt.getText(_columnIndexOfRouteKind)
        val _tmpThreadScope: String
        _tmpThreadScope = stmt.getText(_columnIndexOfThreadScope)
        val _tmpLeaseOwner: String?
        if (stmt.isNull(_columnIndexOfLeaseOwner)) {
          _tmpLeaseOwner = null
        } else {
          _tmpLeaseOwner = stmt.getText(_columnIndexOfLeaseOwner)
        }
        val _tmpLeaseExpiresAt: Long?
        if (stmt.isNull(_columnIndexOfLeaseExpiresAt)) {
          _tmpLeaseExpiresAt = null
        } else {
          _tmpLeaseExpiresAt = stmt.getLong(_columnIndexOfLeaseExpiresAt)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = stmt.getLong(_columnIndexOfUpdatedAt)
        // The arguments are positional, so their order must match the OutboxOperationEntity
        // constructor. Swapping two values of the same type, such as cmid and messageLocalId,
        // would still compile but would put data in the wrong fields.
        _item =
            OutboxOperationEntity(_tmpOperationId,_tmpCmid,_tmpMessageLocalId,_tmpChatId,_tmpOperationKind,_tmpPayload,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastErrorCode,_tmpFailureClass,_tmpFailurePolicyVersion,_tmpSecurityEpoch,_tmpRouteKind,_tmpThreadScope,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpCreatedAt,_tmpUpdatedAt)
        _result.add(_item)
      }
      return _result
    } finally {
      // This releases the prepared statement even when a column lookup or a row read throws.
      stmt.close()
    }
  }
}
