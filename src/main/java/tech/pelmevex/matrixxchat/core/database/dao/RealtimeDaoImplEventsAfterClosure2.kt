/*
 * Fetches a batch of RealtimeEventEntity rows for one device, using caller-supplied SQL. The
 * device id, a starting event id and a row limit are bound to placeholders 1 to 3. invoke maps
 * every row with the same seven-column layout as the single-event lookup and collects the rows in
 * the order the statement produces them. The finally block closes the statement even when a read
 * throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeEventEntity

internal class RealtimeDaoImplEventsAfterClosure2(
  private val sql: String,
  private val deviceId: String,
  private val afterEventId: Long,
  private val limit: Int,
) : suspend (SQLiteConnection) -> List<RealtimeEventEntity> {
  override suspend fun invoke(connection: SQLiteConnection): List<RealtimeEventEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, deviceId)
      _argIndex = 2
      // afterEventId and limit are bound as plain integers. Which rows they select, and how they
      // are ordered, is decided by the SQL text, not by this code.
      _stmt.bindLong(_argIndex, afterEventId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, limit.toLong())
      // Columns are looked up by name once, so a renamed or missing column fails here before any
      // row is read.
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
      val _columnIndexOfPayloadDigest: Int = getColumnIndexOrThrow(_stmt, "payloadDigest")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfAckState: Int = getColumnIndexOrThrow(_stmt, "ackState")
      val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
      val _columnIndexOfAckConfirmedAt: Int = getColumnIndexOrThrow(_stmt, "ackConfirmedAt")
      val _result: MutableList<RealtimeEventEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: RealtimeEventEntity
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
        _item =
            RealtimeEventEntity(_tmpDeviceId,_tmpEventId,_tmpPayloadDigest,_tmpKind,_tmpAckState,_tmpReceivedAt,_tmpAckConfirmedAt)
        _result.add(_item)
      }
      // When the statement yields nothing, the result is an empty list.
      return _result
    } finally {
      _stmt.close()
    }
  }
}
