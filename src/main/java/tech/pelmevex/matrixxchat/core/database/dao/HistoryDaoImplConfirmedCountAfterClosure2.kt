/*
 * Runs a caller-supplied query on a SQLite connection and returns its first column as an Int. It
 * binds chatId, then threadScope twice, then chatIdx, to placeholders one to four in that order.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

internal class HistoryDaoImplConfirmedCountAfterClosure2(
	private val sql: String,
	private val chatId: Long,
	private val threadScope: String,
	private val chatIdx: Long,
) : suspend (SQLiteConnection) -> Int {
	override suspend fun invoke(_connection: SQLiteConnection): Int {
		return _connection.prepare(sql).use { _stmt ->
			var _argIndex = 1
			_stmt.bindLong(_argIndex, chatId)
			_argIndex = 2
			_stmt.bindText(_argIndex, threadScope)
			_argIndex = 3
			_stmt.bindText(_argIndex, threadScope)
			_argIndex = 4
			_stmt.bindLong(_argIndex, chatIdx)
			val _result: Int
			if (_stmt.step()) {
				val _tmp: Int
				_tmp = _stmt.getLong(0).toInt()
				_result = _tmp
			} else {
				// With no row the result is 0, not an error. A Long above Int range keeps only its
				// low 32 bits through toInt.
				_result = 0
			}
			_result
		}
	}
}
