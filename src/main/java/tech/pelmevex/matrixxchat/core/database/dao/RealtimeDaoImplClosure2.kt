/*
 * Binds a RealtimeBackfillEntity to a twelve-column insert into realtime_backfills; these are the
 * same columns the backfill reader in this package reads back.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.RealtimeBackfillEntity

class RealtimeDaoImplClosure2 internal constructor() : EntityInsertAdapter<RealtimeBackfillEntity>() {
  /**
   * OR IGNORE means a row that would break a table constraint is skipped without any error, and
   * the stored row is left as it was.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `realtime_backfills` (`deviceId`,`eventId`,`chatId`,`reason`,`parentScopeId`,`itemScopeId`,`state`,`attemptCount`,`nextAttemptAt`,`lastError`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RealtimeBackfillEntity) {
    statement.bindText(1, entity.deviceId)
    statement.bindLong(2, entity.eventId)
    statement.bindLong(3, entity.chatId)
    statement.bindText(4, entity.reason)
    statement.bindLong(5, entity.parentScopeId)
    statement.bindLong(6, entity.itemScopeId)
    statement.bindText(7, entity.state)
    // attemptCount is an Int and is widened to the 64-bit bind, so no value is lost.
    statement.bindLong(8, entity.attemptCount.toLong())
    statement.bindLong(9, entity.nextAttemptAt)
    // Only lastError may be null, and a null is written as SQL NULL at placeholder 10.
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpLastError)
    }
    statement.bindLong(11, entity.createdAt)
    statement.bindLong(12, entity.updatedAt)
  }
}
