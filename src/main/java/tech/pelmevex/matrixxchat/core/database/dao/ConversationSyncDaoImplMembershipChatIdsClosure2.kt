/*
 * Runs a caller-supplied query with scopeKey bound to its single parameter and collects the first
 * column of every row as a Long, in the order the query returns them.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class ConversationSyncDaoImplMembershipChatIdsClosure2(
  private val _sql: String,
  private val scopeKey: String,
) : suspend (SQLiteConnection) -> List<Long> {
  override suspend operator fun invoke(connection: SQLiteConnection): List<Long> {
    val _stmt: SQLiteStatement = connection.prepare(_sql)
    try {
      var _argIndex: Int
      _argIndex = 1
      _stmt.bindText(_argIndex, scopeKey)
      val _result: MutableList<Long> = mutableListOf()
      // When the query returns no rows, the result is an empty list, not null.
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
