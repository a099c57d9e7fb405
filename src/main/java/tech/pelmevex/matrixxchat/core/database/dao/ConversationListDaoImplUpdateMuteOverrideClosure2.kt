/*
 * Runs an update with a three-state mute value at the first placeholder: true binds 1, false binds
 * 0 and null binds SQL NULL. chatId goes to the second placeholder, and the statement runs once
 * and is closed in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

internal class ConversationListDaoImplUpdateMuteOverrideClosure2(
    private val sql: String,
    private val muted: Boolean?,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(connection: SQLiteConnection) {
    val stmt = connection.prepare(sql)
    var argIndex = 1
    try {
      val _tmp: Int? = muted?.let { if (it) 1 else 0 }
      if (_tmp == null) {
        stmt.bindNull(argIndex)
      } else {
        stmt.bindLong(argIndex, _tmp.toLong())
      }
      argIndex = 2
      stmt.bindLong(argIndex, chatId)
      stmt.step()
    } finally {
      stmt.close()
    }
  }
}
