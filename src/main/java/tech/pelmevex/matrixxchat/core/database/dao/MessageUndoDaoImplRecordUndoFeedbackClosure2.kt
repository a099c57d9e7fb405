/*
 * Runs the feedback update once, with presentationId bound to parameter 1, updatedAt to parameter
 * 2 and actionId to parameter 3. It then returns how many rows the connection reports as changed.
 * Placeholders in the SQL must follow that same order. The statement is closed in finally, even
 * when the update throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs the feedback update for one action and returns the number of changed rows. */
internal class MessageUndoDaoImplRecordUndoFeedbackClosure2(
  private val _sql: String,
  private val presentationId: Long,
  private val updatedAt: Long,
  private val actionId: String,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, presentationId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, actionId)
      // step() runs the update only once, and no result rows are read.
      _stmt.step()
      // The connection reports the rows changed by the update that just ran, so 0 means that no
      // row was touched.
      val _result: Int = getTotalChangedRows(_connection)
      return _result
    } finally {
      _stmt.close()
    }
  }
}
