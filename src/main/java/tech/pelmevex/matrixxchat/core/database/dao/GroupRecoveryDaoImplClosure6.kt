/*
 * Updates the group_thread_settings row whose groupId equals the entity's, overwriting all eight
 * columns with the entity's values. groupId serves both as the first SET value and as the ninth
 * parameter, which is the WHERE clause.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.GroupThreadSettingsEntity

public class GroupRecoveryDaoImplClosure6 internal constructor() :
    EntityDeleteOrUpdateAdapter<GroupThreadSettingsEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `group_thread_settings` SET `groupId` = ?,`chatId` = ?,`enabled` = ?,`maxThreadCount` = ?,`threadVersion` = ?,`canManageThreads` = ?,`sourceEventId` = ?,`updatedAt` = ? WHERE `groupId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: GroupThreadSettingsEntity) {
    statement.bindLong(1, entity.groupId)
    statement.bindLong(2, entity.chatId)
    // Booleans go in as 1 or 0, the same encoding the insert adapter for this table uses, so rows
    // written by either path read back alike.
    val _tmp: Int = if (entity.enabled) 1 else 0
    statement.bindLong(3, _tmp.toLong())
    statement.bindLong(4, entity.maxThreadCount.toLong())
    statement.bindLong(5, entity.threadVersion)
    val _tmp_1: Int = if (entity.canManageThreads) 1 else 0
    statement.bindLong(6, _tmp_1.toLong())
    statement.bindLong(7, entity.sourceEventId)
    statement.bindLong(8, entity.updatedAt)
    statement.bindLong(9, entity.groupId)
  }
}
