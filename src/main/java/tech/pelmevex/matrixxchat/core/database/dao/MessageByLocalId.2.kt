/*
 * Looks up a single message row by its local id and turns it into a MessageEntity, or returns null
 * when no row matches. The caller supplies the open connection and the SQL text. This function
 * prepares the statement, binds the id and resolves all seventeen column positions by name before
 * reading any row, so the SELECT may list columns in any order but must include each of them.
 * Nullable columns are tested with isNull before they are read. The statement is closed in a
 * finally block on every exit path.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE"])
internal fun `MessageByLocalId`(
  connection: SQLiteConnection,
  sql: String,
  localId: String,
): MessageEntity? {
  // The statement belongs to this function and is released in the finally block below, while the
  // connection stays with the caller.
  val _stmt: SQLiteStatement = connection.prepare(sql)
  var _argIndex: Int = 1
  try {
    // Binding is one-based, so the query's single placeholder receives localId.
    _stmt.bindText(_argIndex, localId)
    // Each lookup throws if the result set lacks that column name, which happens before any row is
    // stepped.
    val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
    val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
    val _columnIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
    val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
    val _columnIndexOfChatIdx: Int = getColumnIndexOrThrow(_stmt, "chatIdx")
    val _columnIndexOfLocalSequence: Int = getColumnIndexOrThrow(_stmt, "localSequence")
    val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
    val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
    val _columnIndexOfServerTime: Int = getColumnIndexOrThrow(_stmt, "serverTime")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
    val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
    val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
    val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
    val _columnIndexOfRecalled: Int = getColumnIndexOrThrow(_stmt, "recalled")
    // Only the first row is read, so any later rows the query returns are ignored.
    return if (_stmt.step()) {
      val _tmpLocalId: String
      _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
      // messageId, cmid, chatIdx, serverTime and editedAt can be absent, so each one is checked
      // with isNull first and becomes Kotlin null rather than being read as a value.
      val _tmpMessageId: Long?
      if (_stmt.isNull(_columnIndexOfMessageId)) {
        _tmpMessageId = null
      } else {
        _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
      }
      val _tmpCmid: String?
      if (_stmt.isNull(_columnIndexOfCmid)) {
        _tmpCmid = null
      } else {
        _tmpCmid = _stmt.getText(_columnIndexOfCmid)
      }
      val _tmpChatId: Long
      _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
      val _tmpChatIdx: Long?
      if (_stmt.isNull(_columnIndexOfChatIdx)) {
        _tmpChatIdx = null
      } else {
        _tmpChatIdx = _stmt.getLong(_columnIndexOfChatIdx)
      }
      val _tmpLocalSequence: Long
      _tmpLocalSequence = _stmt.getLong(_columnIndexOfLocalSequence)
      val _tmpSenderId: Long
      _tmpSenderId = _stmt.getLong(_columnIndexOfSenderId)
      val _tmpType: String
      _tmpType = _stmt.getText(_columnIndexOfType)
      val _tmpText: String
      _tmpText = _stmt.getText(_columnIndexOfText)
      val _tmpPayloadDigest: String
      _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
      val _tmpServerTime: Long?
      if (_stmt.isNull(_columnIndexOfServerTime)) {
        _tmpServerTime = null
      } else {
        _tmpServerTime = _stmt.getLong(_columnIndexOfServerTime)
      }
      val _tmpCreatedAt: Long
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpDeliveryState: String
      _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
      val _tmpThreadScope: String
      _tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
      val _tmpIsOutgoing: Boolean
      val _tmp: Int
      // The flag is stored as an integer and any nonzero value means true, so 1 gives true and 0
      // gives false. Because toInt keeps only the low 32 bits, 4294967296 would become 0 and read
      // as false.
      _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
      _tmpIsOutgoing = _tmp != 0
      val _tmpEditedAt: Long?
      if (_stmt.isNull(_columnIndexOfEditedAt)) {
        _tmpEditedAt = null
      } else {
        _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
      }
      val _tmpRecalled: Boolean
      val _tmp_1: Int
      // recalled is decoded the same way as isOutgoing, with nonzero meaning true.
      _tmp_1 = _stmt.getLong(_columnIndexOfRecalled).toInt()
      _tmpRecalled = _tmp_1 != 0
      MessageEntity(
        localId = _tmpLocalId,
        messageId = _tmpMessageId,
        cmid = _tmpCmid,
        chatId = _tmpChatId,
        chatIdx = _tmpChatIdx,
        localSequence = _tmpLocalSequence,
        senderId = _tmpSenderId,
        type = _tmpType,
        text = _tmpText,
        payloadDigest = _tmpPayloadDigest,
        serverTime = _tmpServerTime,
        createdAt = _tmpCreatedAt,
        deliveryState = _tmpDeliveryState,
        threadScope = _tmpThreadScope,
        isOutgoing = _tmpIsOutgoing,
        editedAt = _tmpEditedAt,
        recalled = _tmpRecalled,
      )
    } else {
      // No matching row gives null, not an exception.
      null
    }
  } finally {
    // The statement is closed even if a column lookup or a getter throws.
    _stmt.close()
  }
}
