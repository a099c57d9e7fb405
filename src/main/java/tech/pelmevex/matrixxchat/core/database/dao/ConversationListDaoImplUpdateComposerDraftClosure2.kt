/*
 * Binds seven values into sql in a fixed order, steps the statement once and returns the
 * changed-row count read back from the same connection. Nullable target and timestamp fields are
 * bound as SQL NULL rather than skipped, which keeps every later value at its own placeholder.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal class ConversationListDaoImplUpdateComposerDraftClosure2(
    private val sql: String,
    private val text: String,
    private val mode: String,
    private val targetLocalId: String?,
    private val targetMessageId: Long?,
    private val targetPreview: String?,
    private val updatedAt: Long?,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(connection: SQLiteConnection): Int {
    val stmt = connection.prepare(sql)
    try {
      var argIndex = 1
      stmt.bindText(argIndex, text)
      argIndex = 2
      stmt.bindText(argIndex, mode)
      argIndex = 3
      // For example, a draft with no target binds NULL at ?3, ?4 and ?5, while text, mode,
      // updatedAt and chatId stay at ?1, ?2, ?6 and ?7.
      if (targetLocalId == null) {
        stmt.bindNull(argIndex)
      } else {
        stmt.bindText(argIndex, targetLocalId)
      }
      argIndex = 4
      if (targetMessageId == null) {
        stmt.bindNull(argIndex)
      } else {
        stmt.bindLong(argIndex, targetMessageId)
      }
      argIndex = 5
      if (targetPreview == null) {
        stmt.bindNull(argIndex)
      } else {
        stmt.bindText(argIndex, targetPreview)
      }
      argIndex = 6
      if (updatedAt == null) {
        stmt.bindNull(argIndex)
      } else {
        stmt.bindLong(argIndex, updatedAt)
      }
      argIndex = 7
      stmt.bindLong(argIndex, chatId)
      stmt.step()
      // The count is read on the same connection right after step, so it reflects this statement;
      // 0 means no row matched chatId.
      return getTotalChangedRows(connection)
    } finally {
      stmt.close()
    }
  }
}
