/*
 * Runs the given SQL with chatId and chatIdx bound as parameters 1 and 2, and returns the first
 * row's first column as text, or null when no row comes back or that column is NULL.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun localIdForChatIdxQuery(
  _connection: SQLiteConnection,
  _sql: String,
  chatId: Long,
  chatIdx: Long,
): String? {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  var _argIndex: Int = 1
  try {
    _stmt.bindLong(_argIndex, chatId)
    _argIndex = 2
    _stmt.bindLong(_argIndex, chatIdx)
    val _result: String?
    if (_stmt.step()) {
      _result = if (_stmt.isNull(0)) null else _stmt.getText(0)
    } else {
      _result = null
    }
    return _result
  } finally {
    _stmt.close()
  }
}
