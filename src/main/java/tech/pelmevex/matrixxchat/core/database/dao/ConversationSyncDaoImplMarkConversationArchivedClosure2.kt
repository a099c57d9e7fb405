/*
 * Runs a caller-supplied SQL statement once, binding revision as text to parameter 1 and chatId as
 * an integer to parameter 2, then closes the statement in a finally block.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class ConversationSyncDaoImplMarkConversationArchivedClosure2(
  private val _sql: String,
  private val revision: String,
  private val chatId: Long,
) : suspend (SQLiteConnection) -> Unit {
  override suspend operator fun invoke(connection: SQLiteConnection): Unit {
    val _stmt: SQLiteStatement = connection.prepare(_sql)
    try {
      var _argIndex: Int
      _argIndex = 1
      _stmt.bindText(_argIndex, revision)
      _argIndex = 2
      _stmt.bindLong(_argIndex, chatId)
      // Result rows, if any, are not read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
