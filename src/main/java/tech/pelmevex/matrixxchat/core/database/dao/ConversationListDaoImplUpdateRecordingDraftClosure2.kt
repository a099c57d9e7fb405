/*
 * Binds state, recordingDraftId or SQL NULL, elapsedMillis and chatId to placeholders 1 through 4.
 * It steps once and returns the changed-row count read from the same connection, closing the
 * statement in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal class ConversationListDaoImplUpdateRecordingDraftClosure2(
    private val sql: String,
    private val state: String,
    private val recordingDraftId: String?,
    private val elapsedMillis: Long,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(connection: SQLiteConnection): Int {
    val stmt = connection.prepare(sql)
    try {
      var argIndex = 1
      stmt.bindText(argIndex, state)
      argIndex = 2
      if (recordingDraftId == null) {
        stmt.bindNull(argIndex)
      } else {
        stmt.bindText(argIndex, recordingDraftId)
      }
      argIndex = 3
      stmt.bindLong(argIndex, elapsedMillis)
      argIndex = 4
      stmt.bindLong(argIndex, chatId)
      stmt.step()
      // Reading the count after step on this connection lets callers see whether chatId matched a
      // row; 0 means nothing changed.
      return getTotalChangedRows(connection)
    } finally {
      stmt.close()
    }
  }
}
