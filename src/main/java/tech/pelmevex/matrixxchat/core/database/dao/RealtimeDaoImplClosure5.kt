/*
 * Gives the statement and binding that overwrite the checkpoint row of one device with every field
 * of a RealtimeCheckpointEntity. It uses the same column encoding as the checkpoint insert.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.RealtimeCheckpointEntity

class RealtimeDaoImplClosure5 internal constructor() : EntityDeleteOrUpdateAdapter<RealtimeCheckpointEntity>() {
  /**
   * A plain UPDATE uses SQLite's default ABORT on a constraint conflict. If no row has this device
   * id nothing changes, so the row must be inserted first.
   */
  protected override fun createQuery(): String =
      "UPDATE `realtime_checkpoints` SET `deviceId` = ?,`protocolVersion` = ?,`lastReceivedEventId` = ?,`lastAckedEventId` = ?,`pendingBoundarySinceEventId` = ?,`pendingBoundaryNextEventId` = ?,`pendingBoundaryHasMore` = ?,`phase` = ?,`updatedAt` = ? WHERE `deviceId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: RealtimeCheckpointEntity) {
    statement.bindText(1, entity.deviceId)
    statement.bindLong(2, entity.protocolVersion.toLong())
    statement.bindLong(3, entity.lastReceivedEventId)
    statement.bindLong(4, entity.lastAckedEventId)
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
    // true becomes 1, false becomes 0 and null becomes NULL, the same encoding the checkpoint
    // reader decodes.
    val _tmp: Int? = entity.pendingBoundaryHasMore?.let { if (it) 1 else 0 }
    if (_tmp == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmp.toLong())
    }
    statement.bindText(8, entity.phase)
    statement.bindLong(9, entity.updatedAt)
    // The tenth placeholder is the device id for the WHERE clause. deviceId is also written in SET
    // with the same value, so the matching column keeps its value.
    statement.bindText(10, entity.deviceId)
  }
}
