/*
 * Prepares one SQL statement on the given connection, binds confirmedAt, deviceId and eventId to
 * placeholders 1, 2 and 3 in that order, steps it once and returns the count of changed rows.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal class RealtimeDaoImplMarkAckConfirmedClosure2(
    private val _sql: String,
    private val confirmedAt: Long,
    private val deviceId: String,
    private val eventId: Long
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, confirmedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, deviceId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, eventId)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      // The statement is closed even when binding or stepping throws.
      _stmt.close()
    }
  }
}
