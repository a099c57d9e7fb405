/*
 * Answers a yes-or-no query for one chatId by reading column 0 of the first row as an integer
 * flag; the statement is closed in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class MessageWriteDaoImplSendableConversationExistsClosure2(
	private val sql: String,
	private val chatId: Long,
) : suspend (SQLiteConnection) -> Boolean {
	override suspend fun invoke(connection: SQLiteConnection): Boolean {
		val _stmt: SQLiteStatement = connection.prepare(sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, chatId)
			val _result: Boolean
			// With no row the result is false; with a row it is true when column 0 is nonzero, so
			// a value of 3 gives true and 0 gives false.
			if (_stmt.step()) {
				val _tmp: Int
				_tmp = _stmt.getLong(0).toInt()
				_result = _tmp != 0
			} else {
				_result = false
			}
			return _result
		} finally {
			_stmt.close()
		}
	}
}
