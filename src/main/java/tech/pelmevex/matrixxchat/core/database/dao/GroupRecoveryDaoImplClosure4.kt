/*
 * Rewrites an existing group_message_read_members row from a GroupMessageReadMemberEntity. Indices
 * 1 to 13 fill the SET list in the same column order as the insert adapter for this table. Indices
 * 14 to 16 fill the WHERE clause, so the row is found by the entity's own chatId, messageId and
 * userId. If no row has that key, the UPDATE changes nothing.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadMemberEntity

public class GroupRecoveryDaoImplClosure4 internal constructor() :
    EntityDeleteOrUpdateAdapter<GroupMessageReadMemberEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `group_message_read_members` SET `chatId` = ?,`groupId` = ?,`messageId` = ?,`userId` = ?,`userName` = ?,`groupAlias` = ?,`groupNickname` = ?,`icon` = ?,`iconGaussian` = ?,`read` = ?,`readAt` = ?,`sourceEventId` = ?,`updatedAt` = ? WHERE `chatId` = ? AND `messageId` = ? AND `userId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: GroupMessageReadMemberEntity) {
    statement.bindLong(1, entity.chatId)
    statement.bindLong(2, entity.groupId)
    statement.bindLong(3, entity.messageId)
    statement.bindLong(4, entity.userId)
    statement.bindText(5, entity.userName)
    statement.bindText(6, entity.groupAlias)
    statement.bindText(7, entity.groupNickname)
    statement.bindText(8, entity.icon)
    statement.bindText(9, entity.iconGaussian)
    val _tmp: Int = if (entity.read) 1 else 0
    statement.bindLong(10, _tmp.toLong())
    val _tmpReadAt: Long? = entity.readAt
    if (_tmpReadAt == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpReadAt)
    }
    statement.bindLong(12, entity.sourceEventId)
    statement.bindLong(13, entity.updatedAt)
    // The key is bound a second time for WHERE, so changing a key field on the entity targets a
    // different row rather than renaming the old one.
    statement.bindLong(14, entity.chatId)
    statement.bindLong(15, entity.messageId)
    statement.bindLong(16, entity.userId)
  }
}
