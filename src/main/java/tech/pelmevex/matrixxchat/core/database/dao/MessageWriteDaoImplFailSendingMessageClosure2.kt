/*
 * Runs the given SQL once on a connection, with the message local id, cmid and chat id bound to
 * placeholders 1, 2 and 3, and returns how many rows the connection reports as changed.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal class MessageWriteDaoImplFailSendingMessageClosure2(
  private val _sql: String,
  private val messageLocalId: String,
  private val cmid: String,
  private val chatId: Long,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(connection: SQLiteConnection): Int {
    val stmt = connection.prepare(_sql)
    try {
      var _argIndex = 1
      stmt.bindText(_argIndex, messageLocalId)
      _argIndex = 2
      stmt.bindText(_argIndex, cmid)
      _argIndex = 3
      stmt.bindLong(_argIndex, chatId)
      stmt.step()
      // The count is read from the connection, not the statement, so it must be taken right after
      // step and before another write runs on this connection.
      return getTotalChangedRows(connection).toInt()
    } finally {
      stmt.close()
    }
  }
}
