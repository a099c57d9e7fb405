/*
 * Runs sql with every id in chatIds bound in order and collects column 0 of each result row as a
 * Long. The statement is closed in the finally block whether or not binding or stepping throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

internal class ConversationListDaoImplPendingDeleteChatIdsClosure2(
    private val sql: String,
    private val chatIds: List<Long>,
) : suspend (SQLiteConnection) -> List<Long> {
  override suspend fun invoke(connection: SQLiteConnection): List<Long> {
    val stmt = connection.prepare(sql)
    try {
      // Placeholders are 1-based, so ids [7, 9] bind to ?1 and ?2.
      var argIndex = 1
      for (_item in chatIds) {
        stmt.bindLong(argIndex, _item)
        argIndex++
      }
      val _result = mutableListOf<Long>()
      while (stmt.step()) {
        val _item_1: Long
        _item_1 = stmt.getLong(0)
        _result.add(_item_1)
      }
      return _result
    } finally {
      stmt.close()
    }
  }
}
