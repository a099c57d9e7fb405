/*
 * Executes a caller-supplied SQL statement once and returns the changed-row count the connection
 * reports. Lease owner, lease expiry and claim time fill slots 1 to 3, then operation id, cmid and
 * local message id fill 4 to 6.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageWriteDaoImplClaimSendOutboxClosure2(
    private val sql: String,
    private val leaseOwner: String,
    private val leaseExpiresAt: Long,
    private val claimedAt: Long,
    private val operationId: String,
    private val cmid: String,
    private val messageLocalId: String
) : suspend (SQLiteConnection) -> Int {

  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, leaseOwner)
      _argIndex = 2
      _stmt.bindLong(_argIndex, leaseExpiresAt)
      _argIndex = 3
      _stmt.bindLong(_argIndex, claimedAt)
      _argIndex = 4
      _stmt.bindText(_argIndex, operationId)
      _argIndex = 5
      _stmt.bindText(_argIndex, cmid)
      _argIndex = 6
      _stmt.bindText(_argIndex, messageLocalId)
      _argIndex = 7
      // claimedAt is bound again at 7 and 8, so sql needs eight placeholders, three of them taking
      // the same claim time.
      _stmt.bindLong(_argIndex, claimedAt)
      _argIndex = 8
      _stmt.bindLong(_argIndex, claimedAt)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
