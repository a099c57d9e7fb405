/*
 * Runs a caller-supplied SQL statement once with two text parameters, scopeKey then
 * snapshotRevision, and closes the statement afterwards even if binding or stepping throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class ConversationSyncDaoImplDeleteStaleMembershipsClosure2(
  private val _sql: String,
  private val scopeKey: String,
  private val snapshotRevision: String,
) : suspend (SQLiteConnection) -> Unit {
  override suspend operator fun invoke(connection: SQLiteConnection): Unit {
    val _stmt: SQLiteStatement = connection.prepare(_sql)
    try {
      var _argIndex: Int
      _argIndex = 1
      _stmt.bindText(_argIndex, scopeKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, snapshotRevision)
      // A single step runs the statement; no result rows are read, so any it produces are ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
