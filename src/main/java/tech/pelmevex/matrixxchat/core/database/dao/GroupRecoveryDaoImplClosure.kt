/*
 * Writes one group_message_read_states row per entity by filling the eight INSERT placeholders in
 * column order. GroupRecoveryDao_Impl pairs it with the update adapter for upserts.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.GroupMessageReadStateEntity

/**
 * Insert adapter for the aggregate read counts of one group message; bind indexes follow the
 * column list in createQuery.
 */
public class GroupRecoveryDaoImplClosure internal constructor() :
    EntityInsertAdapter<GroupMessageReadStateEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `group_message_read_states` (`chatId`,`groupId`,`messageId`,`readCount`,`unreadCount`,`totalCount`,`sourceEventId`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: GroupMessageReadStateEntity) {
    statement.bindLong(1, entity.chatId)
    statement.bindLong(2, entity.groupId)
    statement.bindLong(3, entity.messageId)
    // The counts go through toLong() because the statement binds integers only as Long. Indexes 4
    // to 6 must stay in the column order of the INSERT.
    statement.bindLong(4, entity.readCount.toLong())
    statement.bindLong(5, entity.unreadCount.toLong())
    statement.bindLong(6, entity.totalCount.toLong())
    statement.bindLong(7, entity.sourceEventId)
    statement.bindLong(8, entity.updatedAt)
  }
}
