/*
 * Runs the given SQL once on a connection, with the rejection code, update time, operation id,
 * cmid and lease owner bound to placeholders 1 to 5 in that order, and returns the connection's
 * changed-row count as an Int.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal class MessageWriteDaoImplFailSendingOutboxClosure2(
  private val _sql: String,
  private val rejectionCode: String,
  private val updatedAt: Long,
  private val operationId: String,
  private val cmid: String,
  private val leaseOwner: String,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(connection: SQLiteConnection): Int {
    val stmt = connection.prepare(_sql)
    try {
      var _argIndex = 1
      stmt.bindText(_argIndex, rejectionCode)
      _argIndex = 2
      stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      stmt.bindText(_argIndex, operationId)
      _argIndex = 4
      stmt.bindText(_argIndex, cmid)
      _argIndex = 5
      stmt.bindText(_argIndex, leaseOwner)
      stmt.step()
      // Zero means the statement ran but changed no row.
      return getTotalChangedRows(connection).toInt()
    } finally {
      // This runs on both normal return and exception, so the prepared statement is always
      // released.
      stmt.close()
    }
  }
}
