/*
 * Runs a query supplied by the caller for one device id and returns at most one
 * RealtimeCheckpointEntity, built from the first result row. As with the backfill reader, an
 * instance is a suspend function of a connection that the caller owns and keeps open. Column
 * positions are found by name first, and then a single step decides between building the entity
 * and returning null.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.RealtimeCheckpointEntity

// Reads the checkpoint row of one device, or null when there is none.
internal class RealtimeDaoImplCheckpointClosure2(
  private val _sql: String,
  private val deviceId: String,
) : suspend (SQLiteConnection) -> RealtimeCheckpointEntity? {
  override suspend fun invoke(_connection: SQLiteConnection): RealtimeCheckpointEntity? {
    // The query must take the device id as its only parameter and must return all nine checkpoint
    // columns read below.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, deviceId)
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfProtocolVersion: Int = getColumnIndexOrThrow(_stmt, "protocolVersion")
      val _columnIndexOfLastReceivedEventId: Int = getColumnIndexOrThrow(_stmt, "lastReceivedEventId")
      val _columnIndexOfLastAckedEventId: Int = getColumnIndexOrThrow(_stmt, "lastAckedEventId")
      val _columnIndexOfPendingBoundarySinceEventId: Int =
          getColumnIndexOrThrow(_stmt, "pendingBoundarySinceEventId")
      val _columnIndexOfPendingBoundaryNextEventId: Int =
          getColumnIndexOrThrow(_stmt, "pendingBoundaryNextEventId")
      val _columnIndexOfPendingBoundaryHasMore: Int = getColumnIndexOrThrow(_stmt, "pendingBoundaryHasMore")
      val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: RealtimeCheckpointEntity?
      if (_stmt.step()) {
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
        val _tmpProtocolVersion: Int
        // The value is narrowed from 64 bits to Int, which keeps only the low 32 bits.
        _tmpProtocolVersion = _stmt.getLong(_columnIndexOfProtocolVersion).toInt()
        val _tmpLastReceivedEventId: Long
        _tmpLastReceivedEventId = _stmt.getLong(_columnIndexOfLastReceivedEventId)
        val _tmpLastAckedEventId: Long
        _tmpLastAckedEventId = _stmt.getLong(_columnIndexOfLastAckedEventId)
        // The two boundary event ids and the has-more flag are nullable columns, so each one is
        // checked for NULL before it is read.
        val _tmpPendingBoundarySinceEventId: Long?
        if (_stmt.isNull(_columnIndexOfPendingBoundarySinceEventId)) {
          _tmpPendingBoundarySinceEventId = null
        } else {
          _tmpPendingBoundarySinceEventId = _stmt.getLong(_columnIndexOfPendingBoundarySinceEventId)
        }
        val _tmpPendingBoundaryNextEventId: Long?
        if (_stmt.isNull(_columnIndexOfPendingBoundaryNextEventId)) {
          _tmpPendingBoundaryNextEventId = null
        } else {
          _tmpPendingBoundaryNextEventId = _stmt.getLong(_columnIndexOfPendingBoundaryNextEventId)
        }
        // The flag is stored as an integer: NULL stays null, 0 becomes false, and any other value
        // becomes true, so a stored 2 reads as true. This reverses the 1/0/NULL encoding that the
        // checkpoint insert and update adapters write.
        val _tmp: Int?
        if (_stmt.isNull(_columnIndexOfPendingBoundaryHasMore)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(_columnIndexOfPendingBoundaryHasMore).toInt()
        }
        val _tmpPendingBoundaryHasMore: Boolean?
        _tmpPendingBoundaryHasMore = _tmp?.let { it != 0 }
        val _tmpPhase: String
        _tmpPhase = _stmt.getText(_columnIndexOfPhase)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        _result =
            RealtimeCheckpointEntity(_tmpDeviceId,_tmpProtocolVersion,_tmpLastReceivedEventId,_tmpLastAckedEventId,_tmpPendingBoundarySinceEventId,_tmpPendingBoundaryNextEventId,_tmpPendingBoundaryHasMore,_tmpPhase,_tmpUpdatedAt)
      } else {
        _result = null
      }
      return _result
    } finally {
      // Closed on every path, including when no row is found or a read throws.
      _stmt.close()
    }
  }
}
