/*
 * Runs one write statement with thirteen bound values and returns the number of rows it changed.
 * The first placeholder takes cancelledAt, placeholders 2 to 5 take operationId, cmid,
 * messageLocalId and chatId, and placeholders 6 to 13 take the expected values. The order of the
 * binds must follow the placeholder order in the caller's SQL, since every value is bound by
 * index. A result of 0 means no row matched the bound values when the statement ran.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Each field is captured at construction and bound unchanged every time the instance is invoked on
 * a connection.
 */
internal class MessageUndoDaoImplCancelOutboxClosure2(
  sql: String,
  cancelledAt: Long,
  operationId: String,
  cmid: String,
  messageLocalId: String,
  chatId: Long,
  expectedState: String,
  expectedAttemptCount: Int,
  expectedNextAttemptAt: Long,
  expectedLastErrorCode: String?,
  expectedFailureClass: String,
  expectedFailurePolicyVersion: Int,
  expectedUpdatedAt: Long,
) : suspend (SQLiteConnection) -> Int {
  private val sql: String
  private val cancelledAt: Long
  private val operationId: String
  private val cmid: String
  private val messageLocalId: String
  private val chatId: Long
  private val expectedState: String
  private val expectedAttemptCount: Int
  private val expectedNextAttemptAt: Long
  private val expectedLastErrorCode: String?
  private val expectedFailureClass: String
  private val expectedFailurePolicyVersion: Int
  private val expectedUpdatedAt: Long
  init {
    this.sql = sql
    this.cancelledAt = cancelledAt
    this.operationId = operationId
    this.cmid = cmid
    this.messageLocalId = messageLocalId
    this.chatId = chatId
    this.expectedState = expectedState
    this.expectedAttemptCount = expectedAttemptCount
    this.expectedNextAttemptAt = expectedNextAttemptAt
    this.expectedLastErrorCode = expectedLastErrorCode
    this.expectedFailureClass = expectedFailureClass
    this.expectedFailurePolicyVersion = expectedFailurePolicyVersion
    this.expectedUpdatedAt = expectedUpdatedAt
  }

  override suspend operator fun invoke(connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cancelledAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, operationId)
      _argIndex = 3
      _stmt.bindText(_argIndex, cmid)
      _argIndex = 4
      _stmt.bindText(_argIndex, messageLocalId)
      _argIndex = 5
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 6
      _stmt.bindText(_argIndex, expectedState)
      _argIndex = 7
      // Int values are widened to Long for binding, which loses nothing: 3 binds as 3.
      _stmt.bindLong(_argIndex, expectedAttemptCount.toLong())
      _argIndex = 8
      _stmt.bindLong(_argIndex, expectedNextAttemptAt)
      // The expected error code fills two placeholders (9 and 10).
      _argIndex = 9
      // A null code is bound as SQL NULL rather than as text, and both placeholders receive the
      // same value, whether it is null or not.
      val _tmpExpectedLastErrorCode: String? = expectedLastErrorCode
      if (_tmpExpectedLastErrorCode == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmpExpectedLastErrorCode)
      }
      _argIndex = 10
      val _tmpExpectedLastErrorCode_1: String? = expectedLastErrorCode
      if (_tmpExpectedLastErrorCode_1 == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmpExpectedLastErrorCode_1)
      }
      _argIndex = 11
      _stmt.bindText(_argIndex, expectedFailureClass)
      _argIndex = 12
      _stmt.bindLong(_argIndex, expectedFailurePolicyVersion.toLong())
      _argIndex = 13
      _stmt.bindLong(_argIndex, expectedUpdatedAt)
      _stmt.step()
      // Because it is read right after step on the same connection, the changed-row count belongs
      // to this statement; the statement is closed only after this value has been computed.
      return getTotalChangedRows(connection)
    } finally {
      _stmt.close()
    }
  }
}
