/*
 * Reads one device's rows through a prepared statement and turns each row into a
 * RealtimeEventEntity. The four placeholders take deviceId, throughEventId, ackConfirmedBefore and
 * limit, in that order. As a suspend function value over a caller-supplied SQLiteConnection, it
 * leaves transaction choice to the caller. Column indexes are resolved by name before stepping,
 * and the statement is closed in finally on every path.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeEventEntity

internal class RealtimeDaoImplCompactableEventsClosure2(
	private val _sql: String,
	private val deviceId: String,
	private val throughEventId: Long,
	private val ackConfirmedBefore: Long,
	private val limit: Int,
) : suspend (SQLiteConnection) -> List<RealtimeEventEntity> {
	override suspend fun invoke(connection: SQLiteConnection): List<RealtimeEventEntity> {
		val _result = run {
			val _stmt = connection.prepare(_sql)
				try {
					var _argIndex = 1
					_stmt.bindText(_argIndex, deviceId)
					_argIndex = 2
					_stmt.bindLong(_argIndex, throughEventId)
					_argIndex = 3
					_stmt.bindLong(_argIndex, ackConfirmedBefore)
					_argIndex = 4
					// limit is widened to Long for the 64-bit bind, so 50 binds as 50L.
					_stmt.bindLong(_argIndex, limit.toLong())
					val _columnIndexOfDeviceId = getColumnIndexOrThrow(_stmt, "deviceId")
					val _columnIndexOfEventId = getColumnIndexOrThrow(_stmt, "eventId")
					val _columnIndexOfPayloadDigest = getColumnIndexOrThrow(_stmt, "payloadDigest")
					val _columnIndexOfKind = getColumnIndexOrThrow(_stmt, "kind")
					val _columnIndexOfAckState = getColumnIndexOrThrow(_stmt, "ackState")
					val _columnIndexOfReceivedAt = getColumnIndexOrThrow(_stmt, "receivedAt")
					// Any column missing from the result throws here, before any row is read.
					val _columnIndexOfAckConfirmedAt = getColumnIndexOrThrow(_stmt, "ackConfirmedAt")
					val _result = mutableListOf<RealtimeEventEntity>()
					while (_stmt.step()) {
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
						// ackConfirmedAt is the only column read behind an isNull check, so NULL
						// maps to a Kotlin null.
						val _tmpAckConfirmedAt: Long?
						if (_stmt.isNull(_columnIndexOfAckConfirmedAt)) {
							_tmpAckConfirmedAt = null
						} else {
							_tmpAckConfirmedAt = _stmt.getLong(_columnIndexOfAckConfirmedAt)
						}
						val _item: RealtimeEventEntity
						// The constructor arguments are positional, so their order must match
						// RealtimeEventEntity's parameters.
						_item = RealtimeEventEntity(_tmpDeviceId,_tmpEventId,_tmpPayloadDigest,_tmpKind,_tmpAckState,_tmpReceivedAt,_tmpAckConfirmedAt)
						_result.add(_item)
					}
					_result
				} finally {
					_stmt.close()
				}
			}
		return _result
	}
}
