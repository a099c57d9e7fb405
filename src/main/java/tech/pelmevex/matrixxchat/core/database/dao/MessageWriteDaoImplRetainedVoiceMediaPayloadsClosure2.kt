/*
 * Runs a query that takes no parameters and returns column 0 of every row as text, in the order
 * the statement yields the rows.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageWriteDaoImplRetainedVoiceMediaPayloadsClosure2(
	private val sql: String,
) : suspend (SQLiteConnection) -> List<String> {
	override suspend fun invoke(connection: SQLiteConnection): List<String> {
		val _stmt: SQLiteStatement = connection.prepare(sql)
		try {
			val _result: MutableList<String> = mutableListOf()
			// step returns false once the rows run out, so an empty result set exits the loop at
			// once and returns an empty list.
			while (_stmt.step()) {
				val _item: String
				_item = _stmt.getText(0)
				_result.add(_item)
			}
			return _result
		} finally {
			_stmt.close()
		}
	}
}
