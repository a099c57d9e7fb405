/*
 * Executes a caller-supplied SQL statement once, binding a chat index, a server time and a cmid as
 * positional parameters, and returns the changed-row count the connection reports afterward.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageWriteDaoImplAdvanceConversationForConfirmedMessageClosure2(
    private val sql: String,
    private val chatIdx: Long,
    private val serverTime: Long,
    private val cmid: String
) : suspend (SQLiteConnection) -> Int {

  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatIdx)
      _argIndex = 2
      _stmt.bindLong(_argIndex, serverTime)
      _argIndex = 3
      _stmt.bindText(_argIndex, cmid)
      _stmt.step()
      // Read after step on the same connection; zero means no row matched.
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
