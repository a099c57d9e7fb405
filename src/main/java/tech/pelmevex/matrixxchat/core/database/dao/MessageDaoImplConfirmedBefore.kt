/*
 * Reads a page of one chat's delivered messages from the messages table, walking backwards by
 * chatIdx, and turns each row into a MessageEntity. The SQL is prepared on a connection that
 * performSuspending hands out. Its five placeholders are bound in order, and column positions are
 * looked up once by name. The rows are then stepped and copied field by field, and the statement
 * is closed in a finally block whatever happens.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity

/**
 * Pages backwards through one chat's confirmed history: up to limit rows with deliveryState 'DELIVERED'
 * and chatIdx strictly below beforeChatIdx, newest first. No match gives an empty list.
 */
internal suspend fun MessageDao_Impl.confirmedBefore(
    chatId: Long,
    threadScope: String,
    beforeChatIdx: Long,
    limit: Int
): List<MessageEntity> {
    // Rows whose chatIdx is NULL never satisfy chatIdx < ?, so unnumbered messages are left out of
    // every page. Example: with chatIdx 97, 99 and 100 stored, beforeChatIdx 100 and limit 2 give
    // 99 then 97, and the next page is asked for with beforeChatIdx 97.
    val _sql: String = "SELECT * FROM messages WHERE chatId = ? AND (? = '' OR threadScope = ?) AND deliveryState = 'DELIVERED' AND chatIdx < ? ORDER BY chatIdx DESC LIMIT ?"
    // The flags mark the work as a read run outside a transaction; the block's last value, the
    // list, becomes the function's result.
    return performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, chatId)
            _argIndex = 2
            // threadScope fills both the second and third placeholders: when it equals '' the OR
            // is already true and rows from every scope pass, otherwise threadScope must match
            // exactly.
            _stmt.bindText(_argIndex, threadScope)
            _argIndex = 3
            _stmt.bindText(_argIndex, threadScope)
            _argIndex = 4
            _stmt.bindLong(_argIndex, beforeChatIdx)
            _argIndex = 5
            // SQLite returns no rows for LIMIT 0 and treats a negative LIMIT as no bound.
            _stmt.bindLong(_argIndex, limit.toLong())
            // SELECT * means each of these names must exist in the table; a missing column throws
            // here, before any row is read.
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
            val _result: MutableList<MessageEntity> = mutableListOf()
            while (_stmt.step()) {
                val _item: MessageEntity
                val _tmpLocalId: String
                // Columns read without an isNull check rely on the schema never storing NULL in
                // them; only messageId, cmid, chatIdx, serverTime and editedAt may come back as
                // null.
                _tmpLocalId = _stmt.getText(_columnIndexOfLocalId)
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
                // The stored integer becomes a Boolean by testing against zero, so 1 maps to true
                // and 0 to false.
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
                _tmp_1 = _stmt.getLong(_columnIndexOfRecalled).toInt()
                _tmpRecalled = _tmp_1 != 0
                // Arguments go by position in the constructor's order, so reordering
                // MessageEntity's parameters without updating this call would swap values silently
                // wherever the types match.
                _item = MessageEntity(_tmpLocalId,_tmpMessageId,_tmpCmid,_tmpChatId,_tmpChatIdx,_tmpLocalSequence,_tmpSenderId,_tmpType,_tmpText,_tmpPayloadDigest,_tmpServerTime,_tmpCreatedAt,_tmpDeliveryState,_tmpThreadScope,_tmpIsOutgoing,_tmpEditedAt,_tmpRecalled)
                _result.add(_item)
            }
            _result
        } finally {
            // Closing in finally releases the prepared statement even when binding, a column
            // lookup or row mapping throws.
            _stmt.close()
        }
    }
}
