/*
 * Turns one MessageEntity into the seventeen arguments of an INSERT into messages. createQuery
 * gives the statement text, and bind fills placeholders 1 to 17 in the same column order. Optional
 * ids, index and times become SQL NULL when absent. The two Boolean fields are stored as the
 * integers 1 or 0. HistoryDaoImplClosure6 binds the same first seventeen values for its update, so
 * both must change together.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity

public class HistoryDaoImplClosure5 internal constructor() : EntityInsertAdapter<MessageEntity>() {
  override fun createQuery(): String =
      "INSERT INTO `messages` (`localId`,`messageId`,`cmid`,`chatId`,`chatIdx`,`localSequence`,`senderId`,`type`,`text`,`payloadDigest`,`serverTime`,`createdAt`,`deliveryState`,`threadScope`,`isOutgoing`,`editedAt`,`recalled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindText(1, entity.localId)
    // messageId, cmid, chatIdx, serverTime and editedAt are the nullable fields. Each is read once
    // into a local, then bound either as NULL or as its value.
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
    // localSequence, senderId and createdAt are non-null Longs and are bound without a null check.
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
    // Boolean is bound as an integer: true becomes 1 and false becomes 0. Code that reads this
    // column must treat any value other than 1 as false, or treat 0 as false, in the same way.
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
  }
}
