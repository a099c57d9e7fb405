/*
 * Runs the SQL text it is given with groupId as its only bound parameter and steps it once. It
 * returns the connection's changed-row count and closes the statement in finally, whatever
 * happens.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class GroupRecoveryDaoImplDeleteThreadsClosure2(
  private val _sql: String,
  private val groupId: Long,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, groupId)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
