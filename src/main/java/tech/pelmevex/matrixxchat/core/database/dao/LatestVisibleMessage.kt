/*
 * Runs a caller-supplied query with one chat id bound and maps at most one result row into a
 * MessageEntity, returning null when the query yields no rows. Column positions are looked up by
 * name before the first step, so a missing column throws before any row is read. Nullable columns
 * are checked with isNull, and integer flag columns become Booleans. The statement is closed in
 * finally on every path.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity

@Suppress("SpreadOperator", "UNCHECKED_CAST")
internal fun latestVisibleMessage(
  _connection: SQLiteConnection,
  sql: String,
  chatId: Long,
): MessageEntity? {
  // Prepare sits outside the try block, so a failed prepare leaves nothing to close.
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  var _argIndex: Int = 1
  try {
    // chatId binds to the first and only placeholder.
    _stmt.bindLong(_argIndex, chatId)
    // getColumnIndexOrThrow throws if any of these seventeen names is absent from the result
    // columns.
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
    val _result: MessageEntity?
    if (_stmt.step()) {
      val _tmpLocalId: String
      _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
      // messageId, cmid, chatIdx, serverTime and editedAt may be SQL NULL and map to Kotlin null.
      // The other columns are read without a null check.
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
      // isOutgoing is stored as an integer, and any nonzero value counts as true. For example, a
      // stored 1 or 2 gives true and a stored 0 gives false.
      val _tmpIsOutgoing: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
      _tmpIsOutgoing = _tmp != 0
      val _tmpEditedAt: Long?
      if (_stmt.isNull(_columnIndexOfEditedAt)) {
        _tmpEditedAt = null
      } else {
        _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
      }
      // recalled uses the same integer-to-Boolean rule as isOutgoing.
      val _tmpRecalled: Boolean
      val _tmp_1: Int
      _tmp_1 = _stmt.getLong(_columnIndexOfRecalled).toInt()
      _tmpRecalled = _tmp_1 != 0
      // The constructor arguments are positional and must follow MessageEntity's parameter order.
      _result =
          MessageEntity(_tmpLocalId,_tmpMessageId,_tmpCmid,_tmpChatId,_tmpChatIdx,_tmpLocalSequence,_tmpSenderId,_tmpType,_tmpText,_tmpPayloadDigest,_tmpServerTime,_tmpCreatedAt,_tmpDeliveryState,_tmpThreadScope,_tmpIsOutgoing,_tmpEditedAt,_tmpRecalled)
    } else {
      // An empty result set yields null instead of throwing.
      _result = null
    }
    return _result
  } finally {
    // The statement is released after the single read and also when a lookup or read throws.
    _stmt.close()
  }
}
