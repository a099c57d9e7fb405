/*
 * Reads at most one undo-action row for a given action id and turns it into a
 * MessageUndoActionEntity, or returns null when the query yields no row. The caller supplies the
 * SQL text and the id. Invoking the instance with a connection prepares that SQL, binds the id,
 * looks up all nineteen column positions by name, steps once and copies each column into the
 * entity. The statement is closed in a finally block, so it is released both on success and on any
 * thrown error.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity

/**
 * Holds the query and key until a connection is available; the instance itself is the suspend
 * function the caller runs against that connection.
 */
internal class MessageUndoDaoImplActionClosure2(
  sql: String,
  actionId: String,
) : suspend (SQLiteConnection) -> MessageUndoActionEntity? {
  private val sql: String
  private val actionId: String
  init {
    this.sql = sql
    this.actionId = actionId
  }

  /**
   * The SQL must have exactly one placeholder for the id and must return every column named below;
   * any missing column makes getColumnIndexOrThrow throw before a row is read.
   */
  override suspend operator fun invoke(connection: SQLiteConnection): MessageUndoActionEntity? {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, actionId)
      // Positions are looked up by column name, so the SELECT may list its columns in any order.
      val _columnIndexOfActionId: Int = getColumnIndexOrThrow(_stmt, "actionId")
      val _columnIndexOfPresentationId: Int = getColumnIndexOrThrow(_stmt, "presentationId")
      val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
      val _columnIndexOfMessageLocalId: Int = getColumnIndexOrThrow(_stmt, "messageLocalId")
      val _columnIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
      val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfPreviousOutboxState: Int = getColumnIndexOrThrow(_stmt, "previousOutboxState")
      val _columnIndexOfPreviousMessageDeliveryState: Int = getColumnIndexOrThrow(_stmt,
          "previousMessageDeliveryState")
      val _columnIndexOfPreviousAttemptCount: Int = getColumnIndexOrThrow(_stmt,
          "previousAttemptCount")
      val _columnIndexOfPreviousNextAttemptAt: Int = getColumnIndexOrThrow(_stmt,
          "previousNextAttemptAt")
      val _columnIndexOfPreviousLastErrorCode: Int = getColumnIndexOrThrow(_stmt,
          "previousLastErrorCode")
      val _columnIndexOfPreviousFailureClass: Int = getColumnIndexOrThrow(_stmt,
          "previousFailureClass")
      val _columnIndexOfPreviousFailurePolicyVersion: Int = getColumnIndexOrThrow(_stmt,
          "previousFailurePolicyVersion")
      val _columnIndexOfPreviousOutboxUpdatedAt: Int = getColumnIndexOrThrow(_stmt,
          "previousOutboxUpdatedAt")
      val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: MessageUndoActionEntity?
      if (_stmt.step()) {
        val _tmpActionId: String
        _tmpActionId = _stmt.getText(_columnIndexOfActionId)
        val _tmpPresentationId: Long?
        if (_stmt.isNull(_columnIndexOfPresentationId)) {
          _tmpPresentationId = null
        } else {
          _tmpPresentationId = _stmt.getLong(_columnIndexOfPresentationId)
        }
        val _tmpOperationId: String
        _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
        val _tmpMessageLocalId: String
        _tmpMessageLocalId = _stmt.getText(_columnIndexOfMessageLocalId)
        val _tmpCmid: String
        _tmpCmid = _stmt.getText(_columnIndexOfCmid)
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpPreviousOutboxState: String
        _tmpPreviousOutboxState = _stmt.getText(_columnIndexOfPreviousOutboxState)
        val _tmpPreviousMessageDeliveryState: String
        _tmpPreviousMessageDeliveryState = _stmt.getText(_columnIndexOfPreviousMessageDeliveryState)
        val _tmpPreviousAttemptCount: Int
        // The column holds a 64-bit integer and toInt keeps only the low 32 bits, so a stored
        // 4294967297 would come back as 1.
        _tmpPreviousAttemptCount = _stmt.getLong(_columnIndexOfPreviousAttemptCount).toInt()
        val _tmpPreviousNextAttemptAt: Long
        _tmpPreviousNextAttemptAt = _stmt.getLong(_columnIndexOfPreviousNextAttemptAt)
        val _tmpPreviousLastErrorCode: String?
        if (_stmt.isNull(_columnIndexOfPreviousLastErrorCode)) {
          _tmpPreviousLastErrorCode = null
        } else {
          _tmpPreviousLastErrorCode = _stmt.getText(_columnIndexOfPreviousLastErrorCode)
        }
        val _tmpPreviousFailureClass: String
        _tmpPreviousFailureClass = _stmt.getText(_columnIndexOfPreviousFailureClass)
        val _tmpPreviousFailurePolicyVersion: Int
        // previousFailurePolicyVersion is narrowed from Long to Int in the same way as
        // previousAttemptCount.
        _tmpPreviousFailurePolicyVersion = _stmt.getLong(_columnIndexOfPreviousFailurePolicyVersion).toInt()
        val _tmpPreviousOutboxUpdatedAt: Long
        _tmpPreviousOutboxUpdatedAt = _stmt.getLong(_columnIndexOfPreviousOutboxUpdatedAt)
        val _tmpExpiresAt: Long
        _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        // Arguments are passed by position, so their order must follow the order of the entity
        // constructor's parameters.
        _result = MessageUndoActionEntity(_tmpActionId,_tmpPresentationId,_tmpOperationId,_tmpMessageLocalId,_tmpCmid,_tmpChatId,_tmpKind,_tmpState,_tmpPreviousOutboxState,_tmpPreviousMessageDeliveryState,_tmpPreviousAttemptCount,_tmpPreviousNextAttemptAt,_tmpPreviousLastErrorCode,_tmpPreviousFailureClass,_tmpPreviousFailurePolicyVersion,_tmpPreviousOutboxUpdatedAt,_tmpExpiresAt,_tmpCreatedAt,_tmpUpdatedAt)
      } else {
        // When no row matches, the caller receives null rather than an exception.
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
