/*
 * Writes one GroupMessageReadMemberEntity as a new row of group_message_read_members. createQuery
 * supplies an INSERT with thirteen placeholders, and bind fills them from the entity in the same
 * order as the query's column list. The statement carries no conflict clause of its own.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadMemberEntity

public class GroupRecoveryDaoImplClosure3 internal constructor() :
    EntityInsertAdapter<GroupMessageReadMemberEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `group_message_read_members` (`chatId`,`groupId`,`messageId`,`userId`,`userName`,`groupAlias`,`groupNickname`,`icon`,`iconGaussian`,`read`,`readAt`,`sourceEventId`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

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
    // SQLite has no boolean type, so read is stored as 1 for true and 0 for false.
    val _tmp: Int = if (entity.read) 1 else 0
    statement.bindLong(10, _tmp.toLong())
    // readAt is nullable, and a null value binds SQL NULL in column 11 instead of a number.
    val _tmpReadAt: Long? = entity.readAt
    if (_tmpReadAt == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpReadAt)
    }
    statement.bindLong(12, entity.sourceEventId)
    statement.bindLong(13, entity.updatedAt)
  }
}
