package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadStateEntity

/**
 * Update adapter for read counts, keyed by chatId and messageId, the table's primary key.
 */
public class GroupRecoveryDaoImplClosure2 internal constructor() :
    EntityDeleteOrUpdateAdapter<GroupMessageReadStateEntity>() {
  /**
   * The key columns are also SET, to the same values bound again at 9 and 10, so a matched row
   * keeps its key. No match updates zero rows, and nothing is inserted.
   */
  protected override fun createQuery(): String =
      "UPDATE `group_message_read_states` SET `chatId` = ?,`groupId` = ?,`messageId` = ?,`readCount` = ?,`unreadCount` = ?,`totalCount` = ?,`sourceEventId` = ?,`updatedAt` = ? WHERE `chatId` = ? AND `messageId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: GroupMessageReadStateEntity) {
    statement.bindLong(1, entity.chatId)
    statement.bindLong(2, entity.groupId)
    statement.bindLong(3, entity.messageId)
    statement.bindLong(4, entity.readCount.toLong())
    statement.bindLong(5, entity.unreadCount.toLong())
    statement.bindLong(6, entity.totalCount.toLong())
    statement.bindLong(7, entity.sourceEventId)
    statement.bindLong(8, entity.updatedAt)
    // Indexes 9 and 10 are the WHERE key; they come after the eight SET values.
    statement.bindLong(9, entity.chatId)
    statement.bindLong(10, entity.messageId)
  }
}
