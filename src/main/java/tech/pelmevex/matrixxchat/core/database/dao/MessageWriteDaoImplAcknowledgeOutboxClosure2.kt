/*
 * Runs a caller-supplied update that takes an updatedAt time and a cmid, and returns the number of
 * rows it changed.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs the acknowledge-outbox update and returns the number of changed rows. */
internal class MessageWriteDaoImplAcknowledgeOutboxClosure2(
  val _sql: String,
  val updatedAt: Long,
  val cmid: String,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, cmid)
      // Closing in finally frees the statement even when binding or stepping throws, and the error
      // still propagates.
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
