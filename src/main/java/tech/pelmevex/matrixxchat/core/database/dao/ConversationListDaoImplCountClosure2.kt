package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

/**
 * Runs a single-value count query and returns the first column of the
 * first row, or 0 when the query yields no row.
 */
internal class ConversationListDaoImplCountClosure2(
  private val sql: String,
) : suspend (SQLiteConnection) -> Int {
  /**
   * Only column 0 of the first row is read, and it is narrowed to Int, so a count above
   * Int.MAX_VALUE wraps.
   */
  override suspend fun invoke(connection: SQLiteConnection): Int {
    val stmt = connection.prepare(sql)
    return try {
      if (stmt.step()) stmt.getLong(0).toInt() else 0
    } finally {
      stmt.close()
    }
  }
}
