/*
 * Binds deviceId at position 1 and each event id from position 2 onward, steps the statement once
 * and returns how many rows the connection reports as changed.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

@Suppress("UNCHECKED_CAST")
internal class RealtimeDaoImplDeleteResolvedBackfillsClosure2(
	private val _sql: String,
	private val deviceId: String,
	private val eventIds: List<Long>,
) : suspend (SQLiteConnection) -> Int {
	override suspend fun invoke(connection: SQLiteConnection): Int {
		val _result = run {
			val _stmt = connection.prepare(_sql)
				try {
					var _argIndex = 1
					_stmt.bindText(_argIndex, deviceId)
					_argIndex = 2
					// Ids [7, 9] bind to positions 2 and 3. An empty list binds nothing after
					// deviceId, so _sql must carry exactly one placeholder per id.
					for (_item in eventIds) {
						_stmt.bindLong(_argIndex, _item)
						_argIndex++
					}
					_stmt.step()
					// The count is read immediately after the single step so it reflects this
					// statement.
					val _result = getTotalChangedRows(connection)
					_result
				} finally {
					_stmt.close()
				}
			}
		return _result
	}
}
