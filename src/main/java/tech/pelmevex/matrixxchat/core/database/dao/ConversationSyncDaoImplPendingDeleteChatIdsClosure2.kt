/*
 * Runs a caller-supplied query with each chat id bound in order to positional parameters starting
 * at 1, and returns the first column of every result row as a Long, closing the statement on every
 * path.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class ConversationSyncDaoImplPendingDeleteChatIdsClosure2(
  private val _sql: String,
  private val chatIds: List<Long>,
) : suspend (SQLiteConnection) -> List<Long> {
  override suspend operator fun invoke(connection: SQLiteConnection): List<Long> {
    val _stmt: SQLiteStatement = connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      val _result: MutableList<Long> = mutableListOf()
      // An empty result gives an empty list.
      while (_stmt.step()) {
        val _item_1: Long
        _item_1 = _stmt.getLong(0)
        _result.add(_item_1)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
