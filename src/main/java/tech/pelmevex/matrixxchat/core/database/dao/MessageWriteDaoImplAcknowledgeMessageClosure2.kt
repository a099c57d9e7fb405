/*
 * Binds a message's server id, chat index, server time, digest and cmid into a caller-supplied
 * statement, steps it once and returns how many rows it changed, so zero means nothing matched.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs the acknowledge-message update and returns the number of changed rows. */
internal class MessageWriteDaoImplAcknowledgeMessageClosure2(
  val _sql: String,
  val messageId: Long,
  val chatIdx: Long,
  val serverTime: Long,
  val payloadDigest: String,
  val cmid: String,
) : suspend (SQLiteConnection) -> Int {
  override suspend fun invoke(_connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, messageId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, chatIdx)
      _argIndex = 3
      _stmt.bindLong(_argIndex, serverTime)
      _argIndex = 4
      _stmt.bindText(_argIndex, payloadDigest)
      _argIndex = 5
      _stmt.bindText(_argIndex, cmid)
      // The changed-row count is read right after step on the same connection, because it reflects
      // only the latest statement run there.
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
