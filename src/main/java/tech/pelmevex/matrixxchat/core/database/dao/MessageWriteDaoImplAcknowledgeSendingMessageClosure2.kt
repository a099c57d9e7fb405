/*
 * Binds seven values into a caller-supplied statement: server id, chat index, time and digest,
 * then local id, cmid and chatId. It executes the statement once and returns how many rows
 * changed, and the statement is closed in finally whatever happens.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Runs the acknowledge-sending-message update and returns the number of changed rows. */
internal class MessageWriteDaoImplAcknowledgeSendingMessageClosure2(
  val _sql: String,
  val messageId: Long,
  val chatIdx: Long,
  val serverTime: Long,
  val payloadDigest: String,
  val messageLocalId: String,
  val cmid: String,
  val chatId: Long,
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
      _stmt.bindText(_argIndex, messageLocalId)
      _argIndex = 6
      _stmt.bindText(_argIndex, cmid)
      _argIndex = 7
      // chatId is the only Long after the three text values, so it takes slot 7 with bindLong.
      _stmt.bindLong(_argIndex, chatId)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }
}
