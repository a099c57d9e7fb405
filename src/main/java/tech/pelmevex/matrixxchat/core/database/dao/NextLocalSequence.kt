/*
 * Binds one chat id into the caller's query and returns the first column of the first row as a
 * Long, closing the statement afterwards.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE"])
internal fun `NextLocalSequence`(
  connection: SQLiteConnection,
  sql: String,
  chatId: Long,
): Long {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  var _argIndex: Int = 1
  try {
    _stmt.bindLong(_argIndex, chatId)
    return if (_stmt.step()) {
      val _result: Long
      _result = _stmt.getLong(0)
      _result
    } else {
      // When the query yields no row, the result is 0.
      0L
    }
  } finally {
    _stmt.close()
  }
}
