/*
 * Executes a caller-supplied SQL statement once, binding a rejection code, update timestamp,
 * operation id, cmid and lease owner in that order, and returns the changed-row count the
 * connection reports.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageWriteDaoImplFailReconciledOutboxClosure2(
    private val sql: String,
    private val rejectionCode: String,
    private val updatedAt: Long,
    private val operationId: String,
    private val cmid: String,
    private val leaseOwner: String
) : suspend (SQLiteConnection) -> Int {

  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, rejectionCode)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, operationId)
      _argIndex = 4
      _stmt.bindText(_argIndex, cmid)
      _argIndex = 5
      _stmt.bindText(_argIndex, leaseOwner)
      // Stepped once only; any rows the statement yields are ignored, and the result comes solely
      // from the change count read next.
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
