/*
 * Inserts one GroupThreadSettingsEntity into group_thread_settings, binding its eight fields to
 * the placeholders in the INSERT's column order. The two Boolean fields, enabled and
 * canManageThreads, are stored as 1 or 0. maxThreadCount is widened to Long because bindLong takes
 * a Long.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.GroupThreadSettingsEntity

public class GroupRecoveryDaoImplClosure5 internal constructor() :
    EntityInsertAdapter<GroupThreadSettingsEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `group_thread_settings` (`groupId`,`chatId`,`enabled`,`maxThreadCount`,`threadVersion`,`canManageThreads`,`sourceEventId`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: GroupThreadSettingsEntity) {
    statement.bindLong(1, entity.groupId)
    statement.bindLong(2, entity.chatId)
    val _tmp: Int = if (entity.enabled) 1 else 0
    statement.bindLong(3, _tmp.toLong())
    statement.bindLong(4, entity.maxThreadCount.toLong())
    statement.bindLong(5, entity.threadVersion)
    val _tmp_1: Int = if (entity.canManageThreads) 1 else 0
    statement.bindLong(6, _tmp_1.toLong())
    statement.bindLong(7, entity.sourceEventId)
    statement.bindLong(8, entity.updatedAt)
  }
}
