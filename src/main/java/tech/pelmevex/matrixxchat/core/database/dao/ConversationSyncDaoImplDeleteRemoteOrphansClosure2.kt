/*
 * Executes a caller-supplied SQL statement once on the given connection, binding the chat ids as
 * positional parameters and closing the statement even when a call throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class ConversationSyncDaoImplDeleteRemoteOrphansClosure2(
  private val _sql: String,
  private val chatIds: List<Long>,
) : suspend (SQLiteConnection) -> Unit {
  override suspend operator fun invoke(connection: SQLiteConnection): Unit {
    val _stmt: SQLiteStatement = connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Ids bind in list order, so [7, 9] fills parameters 1 and 2.
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
