/*
 * Runs one update statement whose four placeholders take, in order, the archived flag,
 * archiveKind, archiveAtChatIdx or SQL NULL, and chatId. It steps once, returns nothing and closes
 * the statement in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

internal class ConversationListDaoImplUpdateArchiveClosure2(
    private val sql: String,
    private val archived: Boolean,
    private val archiveKind: String,
    private val archiveAtChatIdx: Long?,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(connection: SQLiteConnection) {
    val stmt = connection.prepare(sql)
    var argIndex = 1
    try {
      // SQLite has no boolean type, so true is stored as 1 and false as 0.
      val _tmp: Int = if (archived) 1 else 0
      stmt.bindLong(argIndex, _tmp.toLong())
      argIndex = 2
      stmt.bindText(argIndex, archiveKind)
      argIndex = 3
      if (archiveAtChatIdx == null) {
        stmt.bindNull(argIndex)
      } else {
        stmt.bindLong(argIndex, archiveAtChatIdx)
      }
      argIndex = 4
      stmt.bindLong(argIndex, chatId)
      stmt.step()
    } finally {
      stmt.close()
    }
  }
}
