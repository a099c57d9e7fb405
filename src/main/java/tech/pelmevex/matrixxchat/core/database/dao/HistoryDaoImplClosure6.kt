/*
 * Rewrites a messages row from a MessageEntity, found by localId alone. bind fills the seventeen
 * SET values in the insert adapter's order, then binds localId again for the WHERE clause. The
 * nullable-field and Boolean-to-1/0 rules match the insert, so any column change must be made in
 * both adapters.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity

public class HistoryDaoImplClosure6 internal constructor() : EntityDeleteOrUpdateAdapter<MessageEntity>() {
  /**
   * Only localId identifies the row. messageId, cmid and chatIdx are plain columns here and can be
   * overwritten freely, including being set to NULL.
   */
  override fun createQuery(): String =
      "UPDATE `messages` SET `localId` = ?,`messageId` = ?,`cmid` = ?,`chatId` = ?,`chatIdx` = ?,`localSequence` = ?,`senderId` = ?,`type` = ?,`text` = ?,`payloadDigest` = ?,`serverTime` = ?,`createdAt` = ?,`deliveryState` = ?,`threadScope` = ?,`isOutgoing` = ?,`editedAt` = ?,`recalled` = ? WHERE `localId` = ?"

  override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindText(1, entity.localId)
    val _tmpMessageId: Long? = entity.messageId
    if (_tmpMessageId == null) {
      statement.bindNull(2)
    } else {
      statement.bindLong(2, _tmpMessageId)
    }
    val _tmpCmid: String? = entity.cmid
    if (_tmpCmid == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpCmid)
    }
    statement.bindLong(4, entity.chatId)
    val _tmpChatIdx: Long? = entity.chatIdx
    if (_tmpChatIdx == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpChatIdx)
    }
    statement.bindLong(6, entity.localSequence)
    statement.bindLong(7, entity.senderId)
    statement.bindText(8, entity.type)
    statement.bindText(9, entity.text)
    statement.bindText(10, entity.payloadDigest)
    val _tmpServerTime: Long? = entity.serverTime
    if (_tmpServerTime == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpServerTime)
    }
    statement.bindLong(12, entity.createdAt)
    statement.bindText(13, entity.deliveryState)
    statement.bindText(14, entity.threadScope)
    // isOutgoing and recalled are stored as 1 or 0. For example, recalled = true writes 1 at index
    // 17.
    val _tmp: Int = if (entity.isOutgoing) 1 else 0
    statement.bindLong(15, _tmp.toLong())
    val _tmpEditedAt: Long? = entity.editedAt
    if (_tmpEditedAt == null) {
      statement.bindNull(16)
    } else {
      statement.bindLong(16, _tmpEditedAt)
    }
    val _tmp_1: Int = if (entity.recalled) 1 else 0
    statement.bindLong(17, _tmp_1.toLong())
    // Index 18 is the WHERE key, taken from this same entity. The SET of localId at index 1
    // therefore writes back the value that matched, and the statement updates nothing if no row
    // has this localId.
    statement.bindText(18, entity.localId)
  }
}
