/*
 * Binds a RealtimeCheckpointEntity to a nine-column insert into realtime_checkpoints, which is the
 * row the checkpoint reader in this package loads by device id.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.RealtimeCheckpointEntity

class RealtimeDaoImplClosure4 internal constructor() : EntityInsertAdapter<RealtimeCheckpointEntity>() {
  /**
   * With no conflict clause, SQLite's default ABORT applies, so inserting a row that breaks a
   * constraint raises an error instead of replacing the existing checkpoint.
   */
  protected override fun createQuery(): String =
      "INSERT INTO `realtime_checkpoints` (`deviceId`,`protocolVersion`,`lastReceivedEventId`,`lastAckedEventId`,`pendingBoundarySinceEventId`,`pendingBoundaryNextEventId`,`pendingBoundaryHasMore`,`phase`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RealtimeCheckpointEntity) {
    statement.bindText(1, entity.deviceId)
    statement.bindLong(2, entity.protocolVersion.toLong())
    statement.bindLong(3, entity.lastReceivedEventId)
    statement.bindLong(4, entity.lastAckedEventId)
    // Both boundary event ids are nullable and are written as SQL NULL when absent.
    val _tmpPendingBoundarySinceEventId: Long? = entity.pendingBoundarySinceEventId
    if (_tmpPendingBoundarySinceEventId == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpPendingBoundarySinceEventId)
    }
    val _tmpPendingBoundaryNextEventId: Long? = entity.pendingBoundaryNextEventId
    if (_tmpPendingBoundaryNextEventId == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpPendingBoundaryNextEventId)
    }
    // The nullable flag is stored as an integer: true as 1, false as 0 and null as NULL. The
    // reader turns any nonzero value back into true.
    val _tmp: Int? = entity.pendingBoundaryHasMore?.let { if (it) 1 else 0 }
    if (_tmp == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmp.toLong())
    }
    statement.bindText(8, entity.phase)
    statement.bindLong(9, entity.updatedAt)
  }
}
