/*
 * Runs the SQL text it is given with chatId bound to the first parameter and messageId to the
 * second, then returns the number of rows changed. The statement is closed even if binding or
 * stepping throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class GroupRecoveryDaoImplDeleteMessageReadMembersClosure2(
  private val _sql: String,
  private val chatId: Long,
  private val messageId: Long,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, messageId)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
