/*
 * Executes a caller-supplied SQL statement once, bound only to the cmid, and returns the
 * changed-row count the connection reports.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageWriteDaoImplFailMessageClosure2(
    private val sql: String,
    private val cmid: String
) : suspend (SQLiteConnection) -> Int {

  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, cmid)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      // Releases the statement whether binding or stepping succeeded or threw.
      _stmt.close()
    }
  }
}
