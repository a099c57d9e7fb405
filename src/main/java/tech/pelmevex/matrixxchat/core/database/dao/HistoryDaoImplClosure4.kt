/*
 * Rewrites a sync_gaps row from a SyncGapEntity. The row is found by five key columns: chatId,
 * threadScope, streamKind, startIdx and endIdx. bind fills the ten SET values first, then the five
 * key values from the same entity.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity

public class HistoryDaoImplClosure4 internal constructor() : EntityDeleteOrUpdateAdapter<SyncGapEntity>() {
  /**
   * The key includes the gap's range, so startIdx and endIdx are part of a row's identity, not
   * just data about it.
   */
  override fun createQuery(): String =
      "UPDATE `sync_gaps` SET `chatId` = ?,`threadScope` = ?,`streamKind` = ?,`startIdx` = ?,`endIdx` = ?,`status` = ?,`reason` = ?,`attemptCount` = ?,`nextAttemptAt` = ?,`lastError` = ? WHERE `chatId` = ? AND `threadScope` = ? AND `streamKind` = ? AND `startIdx` = ? AND `endIdx` = ?"

  override fun bind(statement: SQLiteStatement, entity: SyncGapEntity) {
    statement.bindLong(1, entity.chatId)
    statement.bindText(2, entity.threadScope)
    statement.bindText(3, entity.streamKind)
    statement.bindLong(4, entity.startIdx)
    statement.bindLong(5, entity.endIdx)
    statement.bindText(6, entity.status)
    statement.bindText(7, entity.reason)
    statement.bindLong(8, entity.attemptCount.toLong())
    statement.bindLong(9, entity.nextAttemptAt)
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpLastError)
    }
    // The key is read from the entity being written, so changing startIdx or endIdx here only
    // finds a row with the new range. For example, moving a gap from 10–20 to 15–20 matches no old
    // row, or matches a different row, and leaves the 10–20 row as it was.
    statement.bindLong(11, entity.chatId)
    statement.bindText(12, entity.threadScope)
    statement.bindText(13, entity.streamKind)
    statement.bindLong(14, entity.startIdx)
    statement.bindLong(15, entity.endIdx)
  }
}
