/*
 * Binds updatedAt, actionId and presentationId to placeholders 1 to 3 of a caller-supplied
 * statement and steps it once. It then returns the connection's changed-row count and closes the
 * statement in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("SpreadOperator", "UNCHECKED_CAST")
internal suspend fun completeUndoFeedback(
  _connection: SQLiteConnection,
  sql: String,
  updatedAt: Long,
  actionId: String,
  presentationId: Long,
): Int {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, updatedAt)
    _argIndex = 2
    _stmt.bindText(_argIndex, actionId)
    _argIndex = 3
    _stmt.bindLong(_argIndex, presentationId)
    _stmt.step()
    // A result of 0 means no row matched the statement's conditions.
    return getTotalChangedRows(_connection)
  } finally {
    _stmt.close()
  }
}
