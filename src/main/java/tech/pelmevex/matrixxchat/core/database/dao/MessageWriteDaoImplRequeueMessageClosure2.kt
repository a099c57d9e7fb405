/*
 * Binds cmid to the only placeholder of a prepared write statement, steps once, and returns the
 * connection's changed-row count, with zero meaning no row matched; the statement is always closed
 * in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class MessageWriteDaoImplRequeueMessageClosure2(
	private val sql: String,
	private val cmid: String,
) : suspend (SQLiteConnection) -> Int {
	override suspend fun invoke(connection: SQLiteConnection): Int {
		val _stmt: SQLiteStatement = connection.prepare(sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, cmid)
			_stmt.step()
			return getTotalChangedRows(connection)
		} finally {
			_stmt.close()
		}
	}
}
