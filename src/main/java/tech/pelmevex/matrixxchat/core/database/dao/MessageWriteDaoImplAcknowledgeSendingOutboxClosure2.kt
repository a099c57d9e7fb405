/*
 * Executes a caller-supplied SQL statement once against a connection, binding an update timestamp,
 * operation id, cmid and lease owner, then returns how many rows the connection reports as
 * changed, so zero means nothing matched.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageWriteDaoImplAcknowledgeSendingOutboxClosure2(
    private val sql: String,
    private val updatedAt: Long,
    private val operationId: String,
    private val cmid: String,
    private val leaseOwner: String
) : suspend (SQLiteConnection) -> Int {

  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      // Positions are one-based and must follow the placeholder order in sql.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, operationId)
      _argIndex = 3
      _stmt.bindText(_argIndex, cmid)
      _argIndex = 4
      _stmt.bindText(_argIndex, leaseOwner)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
