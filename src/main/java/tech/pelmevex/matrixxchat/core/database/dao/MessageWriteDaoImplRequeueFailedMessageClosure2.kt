/*
 * Binds the message local id, cmid and chat id to positions 1 to 3 of the caller's update, runs it
 * with a single step, and returns how many rows it changed, closing the statement in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

// Runs the given update for one message and returns the number of changed rows.
@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class MessageWriteDaoImplRequeueFailedMessageClosure2(
	private val _sql: String,
	private val messageLocalId: String,
	private val cmid: String,
	private val chatId: Long,
) : suspend (SQLiteConnection) -> Int {
	override suspend fun invoke(_connection: SQLiteConnection): Int {
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		var _argIndex: Int = 1
		try {
			_stmt.bindText(_argIndex, messageLocalId)
			_argIndex = 2
			_stmt.bindText(_argIndex, cmid)
			_argIndex = 3
			_stmt.bindLong(_argIndex, chatId)
			// A write finishes in one step, and no rows are read from it.
			_stmt.step()
			// The count is read from the connection for its last statement, so nothing else may
			// run on this connection in between; it is 0 when no row matched.
			return getTotalChangedRows(_connection).toInt()
		} finally {
			_stmt.close()
		}
	}
}
