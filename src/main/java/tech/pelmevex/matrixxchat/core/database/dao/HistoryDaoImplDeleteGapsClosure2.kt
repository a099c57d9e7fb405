/*
 * Runs a caller-supplied statement with chatId, threadScope and streamKind bound to placeholders
 * one to three. It steps the statement once and closes it afterwards, even on failure.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

internal class HistoryDaoImplDeleteGapsClosure2(
	private val sql: String,
	private val chatId: Long,
	private val threadScope: String,
	private val streamKind: String,
) : suspend (SQLiteConnection) -> Unit {
	override suspend fun invoke(_connection: SQLiteConnection) {
		_connection.prepare(sql).use { _stmt ->
			var _argIndex = 1
			_stmt.bindLong(_argIndex, chatId)
			_argIndex = 2
			_stmt.bindText(_argIndex, threadScope)
			_argIndex = 3
			_stmt.bindText(_argIndex, streamKind)
			_stmt.step()
		}
	}
}
