/*
 * Inserts one GroupThreadEntity as a new group_threads row. createQuery lists twenty-six columns,
 * and bind fills the twenty-six placeholders in the same order. Adding or moving a column means
 * editing both together, or values land in the wrong column. Four Boolean fields are stored as 1
 * or 0, and the Int counters are widened to Long. bind never calls bindNull, so every column gets
 * a value from the entity.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.GroupThreadEntity

public class GroupRecoveryDaoImplClosure7 internal constructor() :
    EntityInsertAdapter<GroupThreadEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `group_threads` (`groupId`,`threadId`,`chatId`,`name`,`icon`,`iconColor`,`isDefault`,`status`,`sortOrder`,`creatorId`,`messageCount`,`lastMessagePreview`,`lastMessageTime`,`latestChatIdx`,`unreadCount`,`mentionedCount`,`muted`,`muteUntil`,`pinned`,`readChatIdx`,`markedUnread`,`createTime`,`updateTime`,`threadVersion`,`snapshotVersion`,`sourceEventId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: GroupThreadEntity) {
    statement.bindLong(1, entity.groupId)
    statement.bindLong(2, entity.threadId)
    statement.bindLong(3, entity.chatId)
    statement.bindText(4, entity.name)
    statement.bindText(5, entity.icon)
    statement.bindText(6, entity.iconColor)
    // isDefault becomes 1 for true and 0 for false, and muted, pinned and markedUnread below
    // follow the same rule.
    val _tmp: Int = if (entity.isDefault) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    // status, messageCount, unreadCount and mentionedCount are Int values widened with toLong,
    // which leaves each value unchanged.
    statement.bindLong(8, entity.status.toLong())
    statement.bindLong(9, entity.sortOrder)
    statement.bindLong(10, entity.creatorId)
    statement.bindLong(11, entity.messageCount.toLong())
    statement.bindText(12, entity.lastMessagePreview)
    statement.bindLong(13, entity.lastMessageTime)
    statement.bindLong(14, entity.latestChatIdx)
    statement.bindLong(15, entity.unreadCount.toLong())
    statement.bindLong(16, entity.mentionedCount.toLong())
    val _tmp_1: Int = if (entity.muted) 1 else 0
    statement.bindLong(17, _tmp_1.toLong())
    statement.bindLong(18, entity.muteUntil)
    val _tmp_2: Int = if (entity.pinned) 1 else 0
    statement.bindLong(19, _tmp_2.toLong())
    statement.bindLong(20, entity.readChatIdx)
    val _tmp_3: Int = if (entity.markedUnread) 1 else 0
    statement.bindLong(21, _tmp_3.toLong())
    statement.bindLong(22, entity.createTime)
    statement.bindLong(23, entity.updateTime)
    statement.bindLong(24, entity.threadVersion)
    statement.bindLong(25, entity.snapshotVersion)
    statement.bindLong(26, entity.sourceEventId)
  }
}
