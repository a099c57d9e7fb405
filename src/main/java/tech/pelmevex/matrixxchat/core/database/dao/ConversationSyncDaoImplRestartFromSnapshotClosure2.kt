/*
 * Executes a caller-supplied SQL statement once with scopeKey bound as text to parameter 1,
 * ignoring any result rows and closing the statement even if binding or stepping throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class ConversationSyncDaoImplRestartFromSnapshotClosure2(
  private val _sql: String,
  private val scopeKey: String,
) : suspend (SQLiteConnection) -> Unit {
  override suspend operator fun invoke(connection: SQLiteConnection): Unit {
    val _stmt: SQLiteStatement = connection.prepare(_sql)
    try {
      var _argIndex: Int
      _argIndex = 1
      _stmt.bindText(_argIndex, scopeKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
