/*
 * Turns one SyncGapEntity into the ten arguments of an INSERT into sync_gaps. createQuery gives
 * the statement, and bind fills it in the same column order. Only lastError is nullable; it is
 * bound as NULL when absent.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity

public class HistoryDaoImplClosure3 internal constructor() : EntityInsertAdapter<SyncGapEntity>() {
  override fun createQuery(): String =
      "INSERT INTO `sync_gaps` (`chatId`,`threadScope`,`streamKind`,`startIdx`,`endIdx`,`status`,`reason`,`attemptCount`,`nextAttemptAt`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: SyncGapEntity) {
    statement.bindLong(1, entity.chatId)
    statement.bindText(2, entity.threadScope)
    statement.bindText(3, entity.streamKind)
    statement.bindLong(4, entity.startIdx)
    statement.bindLong(5, entity.endIdx)
    statement.bindText(6, entity.status)
    statement.bindText(7, entity.reason)
    // attemptCount is an Int, widened to Long because the integer bind takes a Long. For example,
    // 3 is stored as the integer 3.
    statement.bindLong(8, entity.attemptCount.toLong())
    statement.bindLong(9, entity.nextAttemptAt)
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpLastError)
    }
  }
}
