/*
 * Looks up at most one RealtimeEventEntity, using SQL text given at construction with a device id
 * bound to placeholder 1 and an event id bound to placeholder 2. invoke resolves the seven
 * expected columns by name and steps once. It returns null when the statement yields no row. The
 * finally block closes the statement, so it is released even if binding or reading throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeEventEntity

internal class RealtimeDaoImplEventClosure2(
  private val sql: String,
  private val deviceId: String,
  private val eventId: Long,
) : suspend (SQLiteConnection) -> RealtimeEventEntity? {
  override suspend fun invoke(connection: SQLiteConnection): RealtimeEventEntity? {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, deviceId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, eventId)
      // A column missing from the result set throws here, before the single step is taken.
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
      val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfAckState: Int = getColumnIndexOrThrow(_stmt, "ackState")
      val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
      val _columnIndexOfAckConfirmedAt: Int = getColumnIndexOrThrow(_stmt, "ackConfirmedAt")
      val _result: RealtimeEventEntity?
      if (_stmt.step()) {
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
        val _tmpEventId: Long
        _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
        val _tmpPayloadDigest: String
        _tmpPayloadDigest = _stmt.getText(_columnIndexOfPayloadDigest)
        val _tmpKind: String
        _tmpKind = _stmt.getText(_columnIndexOfKind)
        val _tmpAckState: String
        _tmpAckState = _stmt.getText(_columnIndexOfAckState)
        val _tmpReceivedAt: Long
        _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
        val _tmpAckConfirmedAt: Long?
        if (_stmt.isNull(_columnIndexOfAckConfirmedAt)) {
          _tmpAckConfirmedAt = null
        } else {
          _tmpAckConfirmedAt = _stmt.getLong(_columnIndexOfAckConfirmedAt)
        }
        _result =
            RealtimeEventEntity(_tmpDeviceId,_tmpEventId,_tmpPayloadDigest,_tmpKind,_tmpAckState,_tmpReceivedAt,_tmpAckConfirmedAt)
      } else {
        // No row means no event for this device and id pair, so the caller gets null rather than
        // an exception.
        _result = null
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
