/*
 * Runs the message restore update with restoredState bound to parameter 1 and messageLocalId, cmid
 * and chatId bound to parameters 2 to 4. The result is the number of rows the connection reports
 * as changed. The placeholders in the SQL must follow this order, because binding is by position
 * only. The statement is closed in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs the message restore update and returns the number of changed rows. */
internal class MessageUndoDaoImplRestoreMessageClosure2(
  private val _sql: String,
  private val restoredState: String,
  private val messageLocalId: String,
  private val cmid: String,
  private val chatId: Long,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, restoredState)
      _argIndex = 2
      _stmt.bindText(_argIndex, messageLocalId)
      _argIndex = 3
      _stmt.bindText(_argIndex, cmid)
      _argIndex = 4
      _stmt.bindLong(_argIndex, chatId)
      _stmt.step()
      // A result of 0 means no row was changed, so the caller can tell whether a message was
      // actually restored.
      val _result: Int = getTotalChangedRows(_connection)
      return _result
    } finally {
      _stmt.close()
    }
  }
}
