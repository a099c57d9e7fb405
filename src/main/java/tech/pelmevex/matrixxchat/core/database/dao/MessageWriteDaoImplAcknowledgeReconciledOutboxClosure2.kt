/*
 * Runs a caller-supplied update bound with updatedAt, operationId, cmid and leaseOwner, in that
 * placeholder order, and returns the changed-row count taken right after the single step.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs the acknowledge-reconciled-outbox update and returns the number of changed rows. */
internal class MessageWriteDaoImplAcknowledgeReconciledOutboxClosure2(
  val _sql: String,
  val updatedAt: Long,
  val operationId: String,
  val cmid: String,
  val leaseOwner: String,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, operationId)
      _argIndex = 3
      _stmt.bindText(_argIndex, cmid)
      _argIndex = 4
      // Positions 1 to 4 must match the order of ? marks in _sql; reordering one side without the
      // other binds values to the wrong columns.
      _stmt.bindText(_argIndex, leaseOwner)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
