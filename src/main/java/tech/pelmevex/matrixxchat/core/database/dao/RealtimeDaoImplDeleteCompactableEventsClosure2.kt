/*
 * Binds deviceId, a variable-length list of event ids, then throughEventId and ackConfirmedBefore.
 * It runs the statement once with a single step and returns the changed-row count read from the
 * connection.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

@Suppress("UNCHECKED_CAST")
internal class RealtimeDaoImplDeleteCompactableEventsClosure2(
	private val _sql: String,
	private val deviceId: String,
	private val eventIds: List<Long>,
	private val _inputSize: Int,
	private val throughEventId: Long,
	private val ackConfirmedBefore: Long,
) : suspend (SQLiteConnection) -> Int {
	override suspend fun invoke(connection: SQLiteConnection): Int {
		val _result = run {
			val _stmt = connection.prepare(_sql)
				try {
					var _argIndex = 1
					_stmt.bindText(_argIndex, deviceId)
					_argIndex = 2
					for (_item in eventIds) {
						_stmt.bindLong(_argIndex, _item)
						_argIndex++
					}
					// the id list occupies positions 2 .. _inputSize + 1
					_argIndex = 2 + _inputSize
					// With three ids, the ids fill positions 2 to 4, throughEventId goes to 5 and
					// ackConfirmedBefore to 6. _inputSize must equal eventIds.size, or these two
					// values land on the wrong placeholders.
					_stmt.bindLong(_argIndex, throughEventId)
					_argIndex = 3 + _inputSize
					_stmt.bindLong(_argIndex, ackConfirmedBefore)
					_stmt.step()
					// The count is read from the connection rather than the statement, so it is
					// taken right after step and before the statement is closed.
					val _result = getTotalChangedRows(connection)
					_result
				} finally {
					_stmt.close()
				}
			}
		return _result
	}
}
