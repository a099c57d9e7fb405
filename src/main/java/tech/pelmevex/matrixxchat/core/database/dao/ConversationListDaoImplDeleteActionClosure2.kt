/*
 * Runs a delete whose first two parameters receive the action key and the operation id, steps it
 * once, and returns the connection's changed-row count as an Int. The statement is closed in
 * finally, even on failure.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

/**
 * Deletes rows matching an action key and operation id.
 * Returns the affected row count.
 */
internal class ConversationListDaoImplDeleteActionClosure2(
  private val sql: String,
  private val actionKey: String,
  private val operationId: String,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(connection: SQLiteConnection): Int {
    val stmt = connection.prepare(sql)
    return try {
      var argIndex = 1
      stmt.bindText(argIndex, actionKey)
      argIndex = 2
      stmt.bindText(argIndex, operationId)
      stmt.step()
      getTotalChangedRows(connection).toInt()
    } finally {
      stmt.close()
    }
  }
}
