/*
 * Runs sql with no bound parameters and returns column 0 of every result row as text, in the order
 * stepping yields them. No rows gives an empty list, and the statement is closed in the finally
 * block.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

internal class ConversationListDaoImplRecordingDraftIdsClosure2(
    private val sql: String,
) : suspend (SQLiteConnection) -> List<String> {
  override suspend fun invoke(connection: SQLiteConnection): List<String> {
    val stmt = connection.prepare(sql)
    try {
      val _result = mutableListOf<String>()
      while (stmt.step()) {
        val _item: String
        _item = stmt.getText(0)
        _result.add(_item)
      }
      return _result
    } finally {
      stmt.close()
    }
  }
}
