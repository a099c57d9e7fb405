/*
 * Binds three filter values to six placeholders of the supplied SQL and returns the integer in the
 * first column of the first result row.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

/**
 * Counts the conversations visible for the given filters; [searchQuery] is bound to three
 * placeholders of [sql].
 */
internal class ConversationListDaoImplObserveVisibleCountClosure(
	private val sql: String,
	private val archivedOnly: Boolean,
	private val unreadOnly: Boolean,
	private val searchQuery: String
) : suspend (SQLiteConnection) -> Int {

	override suspend fun invoke(connection: SQLiteConnection): Int {
		val _stmt = connection.prepare(sql)
		var _argIndex = 1
		try {
			// archivedOnly is bound twice, at positions 1 and 2, and unreadOnly at position 3,
			// each as 1 for true and 0 for false.
			val _tmp: Int = if (archivedOnly) 1 else 0
			_stmt.bindLong(_argIndex, _tmp.toLong())
			_argIndex = 2
			val _tmp_1: Int = if (archivedOnly) 1 else 0
			_stmt.bindLong(_argIndex, _tmp_1.toLong())
			_argIndex = 3
			val _tmp_2: Int = if (unreadOnly) 1 else 0
			_stmt.bindLong(_argIndex, _tmp_2.toLong())
			_argIndex = 4
			// searchQuery fills positions 4 through 6 with the same text, so the placeholders in
			// sql must appear in this order.
			_stmt.bindText(_argIndex, searchQuery)
			_argIndex = 5
			_stmt.bindText(_argIndex, searchQuery)
			_argIndex = 6
			_stmt.bindText(_argIndex, searchQuery)
			val _result: Int
			// When the query yields no row the result falls back to 0; otherwise column 0 is
			// narrowed to Int.
			if (_stmt.step()) {
				_result = _stmt.getLong(0).toInt()
			} else {
				_result = 0
			}
			return _result
		} finally {
			_stmt.close()
		}
	}
}
