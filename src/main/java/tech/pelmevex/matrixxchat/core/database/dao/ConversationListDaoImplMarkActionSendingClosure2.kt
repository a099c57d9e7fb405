/*
 * Binds an update timestamp and two text keys into a prepared statement, runs it once and returns
 * how many rows it changed; the statement is closed in finally even if binding or stepping throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

// Runs the update statement on the given connection and returns the number of changed rows.
internal class ConversationListDaoImplMarkActionSendingClosure2(
  private val sql: String,
  private val updatedAt: Long,
  private val actionKey: String,
  private val operationId: String,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      // Indexes 1, 2 and 3 must match the order of the placeholders in sql, or the values land in
      // the wrong columns.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, actionKey)
      _argIndex = 3
      _stmt.bindText(_argIndex, operationId)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
