/*
 * Updates the group_threads row identified by the entity's groupId and threadId together, writing
 * all twenty-six columns from the entity. Parameters 1 to 26 follow the SET list in the same order
 * as the insert adapter for this table. Parameters 27 and 28 repeat groupId and threadId for the
 * WHERE clause.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.GroupThreadEntity

public class GroupRecoveryDaoImplClosure8 internal constructor() :
    EntityDeleteOrUpdateAdapter<GroupThreadEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `group_threads` SET `groupId` = ?,`threadId` = ?,`chatId` = ?,`name` = ?,`icon` = ?,`iconColor` = ?,`isDefault` = ?,`status` = ?,`sortOrder` = ?,`creatorId` = ?,`messageCount` = ?,`lastMessagePreview` = ?,`lastMessageTime` = ?,`latestChatIdx` = ?,`unreadCount` = ?,`mentionedCount` = ?,`muted` = ?,`muteUntil` = ?,`pinned` = ?,`readChatIdx` = ?,`markedUnread` = ?,`createTime` = ?,`updateTime` = ?,`threadVersion` = ?,`snapshotVersion` = ?,`sourceEventId` = ? WHERE `groupId` = ? AND `threadId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: GroupThreadEntity) {
    statement.bindLong(1, entity.groupId)
    statement.bindLong(2, entity.threadId)
    statement.bindLong(3, entity.chatId)
    statement.bindText(4, entity.name)
    statement.bindText(5, entity.icon)
    statement.bindText(6, entity.iconColor)
    // isDefault, muted, pinned and markedUnread use the same 1/0 encoding as on insert, so a row
    // updated here reads back the same way as one inserted.
    val _tmp: Int = if (entity.isDefault) 1 else 0
    statement.bindLong(7, _tmp.toLong())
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
    // The WHERE key uses two columns, so a thread with the same threadId under another groupId is
    // left untouched. If the pair matches no row, nothing is changed.
    statement.bindLong(27, entity.groupId)
    statement.bindLong(28, entity.threadId)
  }
}
