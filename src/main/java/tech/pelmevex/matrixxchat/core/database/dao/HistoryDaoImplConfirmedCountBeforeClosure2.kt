/*
 * Binds chatId, threadScope twice and chatIdx to placeholders one to four of a caller-supplied
 * query. It then reads the first column of the first row as an Int.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

internal class HistoryDaoImplConfirmedCountBeforeClosure2(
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
				// An empty result gives 0. The use block closes the statement on both paths, and
				// also when a bind throws.
				_result = 0
			}
			_result
		}
	}
}
