/*
 * Runs a caller-supplied SQL statement on the given connection and returns how many rows it
 * changed. The arguments are bound in this order: committedAt first, chatId second, then each cmid
 * from the third placeholder on. The statement is closed in the finally block, so it is released
 * even when binding or stepping throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

/**
 * Holds one call's arguments. Invoking it with a connection runs the statement once.
 */
internal class HistoryDaoImplAcknowledgeOutboxesFromHistoryClosure2 internal constructor(
  private val _sql: String,
  private val committedAt: Long,
  private val chatId: Long,
  private val cmids: List<String>,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(connection: SQLiteConnection): Int {
    val stmt = connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      stmt.bindLong(_argIndex, committedAt)
      _argIndex = 2
      stmt.bindLong(_argIndex, chatId)
      _argIndex = 3
      // One placeholder per cmid follows the two fixed arguments.
      for (_item: String in cmids) {
        stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      stmt.step()
      // The changed-row count is read from the connection after the single step. With an empty
      // cmids list, only the two fixed arguments are bound.
      return getTotalChangedRows(connection).toInt()
    } finally {
      stmt.close()
    }
  }
}
