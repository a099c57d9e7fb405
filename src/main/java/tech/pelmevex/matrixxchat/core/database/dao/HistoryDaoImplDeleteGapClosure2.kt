/*
 * Runs a caller-supplied statement on a SQLite connection and returns nothing. It binds chatId,
 * threadScope, streamKind, startIdx and endIdx to placeholders one to five.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

internal class HistoryDaoImplDeleteGapClosure2(
	private val sql: String,
	private val chatId: Long,
	private val threadScope: String,
	private val streamKind: String,
	private val startIdx: Long,
	private val endIdx: Long,
) : suspend (SQLiteConnection) -> Unit {
	override suspend fun invoke(_connection: SQLiteConnection) {
		_connection.prepare(sql).use { _stmt ->
			var _argIndex = 1
			_stmt.bindLong(_argIndex, chatId)
			_argIndex = 2
			_stmt.bindText(_argIndex, threadScope)
			_argIndex = 3
			_stmt.bindText(_argIndex, streamKind)
			_argIndex = 4
			_stmt.bindLong(_argIndex, startIdx)
			_argIndex = 5
			_stmt.bindLong(_argIndex, endIdx)
			// One step executes the statement and ignores any row it yields. The use block closes
			// it even if binding or stepping throws.
			_stmt.step()
		}
	}
}
