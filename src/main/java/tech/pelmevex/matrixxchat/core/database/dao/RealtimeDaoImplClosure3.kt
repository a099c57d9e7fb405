/*
 * Gives the statement and binding that overwrite a stored backfill row with every field of a
 * RealtimeBackfillEntity, finding the row by device id, event id, chat id and reason.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.RealtimeBackfillEntity

class RealtimeDaoImplClosure3 internal constructor() : EntityDeleteOrUpdateAdapter<RealtimeBackfillEntity>() {
  /**
   * The SET list also rewrites the four matching columns, but with the same values the WHERE
   * clause uses, so they stay the same. If no row matches, nothing is updated, and OR ABORT fails
   * the statement on a constraint conflict.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `realtime_backfills` SET `deviceId` = ?,`eventId` = ?,`chatId` = ?,`reason` = ?,`parentScopeId` = ?,`itemScopeId` = ?,`state` = ?,`attemptCount` = ?,`nextAttemptAt` = ?,`lastError` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `deviceId` = ? AND `eventId` = ? AND `chatId` = ? AND `reason` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: RealtimeBackfillEntity) {
    statement.bindText(1, entity.deviceId)
    statement.bindLong(2, entity.eventId)
    statement.bindLong(3, entity.chatId)
    statement.bindText(4, entity.reason)
    statement.bindLong(5, entity.parentScopeId)
    statement.bindLong(6, entity.itemScopeId)
    statement.bindText(7, entity.state)
    statement.bindLong(8, entity.attemptCount.toLong())
    statement.bindLong(9, entity.nextAttemptAt)
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpLastError)
    }
    statement.bindLong(11, entity.createdAt)
    statement.bindLong(12, entity.updatedAt)
    // Placeholders 13 to 16 feed the WHERE clause and must hold the same entity's matching fields;
    // if they were left unbound they would be NULL and no row could match.
    statement.bindText(13, entity.deviceId)
    statement.bindLong(14, entity.eventId)
    statement.bindLong(15, entity.chatId)
    statement.bindText(16, entity.reason)
  }
}
