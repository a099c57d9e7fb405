/*
 * Runs one write statement whose four placeholders receive messageLocalId, cmid, chatId and
 * expectedState in that order, and returns how many rows the statement changed.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageUndoDaoImplCancelMessageClosure2(
  sql: String,
  messageLocalId: String,
  cmid: String,
  chatId: Long,
  expectedState: String,
) : suspend (SQLiteConnection) -> Int {
  private val sql: String
  private val messageLocalId: String
  private val cmid: String
  private val chatId: Long
  private val expectedState: String
  init {
    this.sql = sql
    this.messageLocalId = messageLocalId
    this.cmid = cmid
    this.chatId = chatId
    this.expectedState = expectedState
  }

  override suspend operator fun invoke(connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, messageLocalId)
      _argIndex = 2
      _stmt.bindText(_argIndex, cmid)
      _argIndex = 3
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 4
      _stmt.bindText(_argIndex, expectedState)
      _stmt.step()
      // The count is read on the same connection right after step, so it reflects this statement;
      // 0 means no row matched the bound values.
      return getTotalChangedRows(connection)
    } finally {
      _stmt.close()
    }
  }
}
