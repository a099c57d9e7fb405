/*
 * Runs one statement that binds sort to the first placeholder, or SQL NULL when sort is null, and
 * chatId to the second. It steps once and closes the statement in finally without reporting a row
 * count.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

internal class ConversationListDaoImplUpdatePinOverrideClosure2(
    private val sql: String,
    private val sort: Long?,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(connection: SQLiteConnection) {
    val stmt = connection.prepare(sql)
    var argIndex = 1
    try {
      if (sort == null) {
        stmt.bindNull(argIndex)
      } else {
        stmt.bindLong(argIndex, sort)
      }
      argIndex = 2
      stmt.bindLong(argIndex, chatId)
      stmt.step()
    } finally {
      stmt.close()
    }
  }
}
