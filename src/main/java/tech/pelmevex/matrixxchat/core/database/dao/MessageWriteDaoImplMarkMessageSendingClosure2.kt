/*
 * Runs a caller-supplied write statement on the connection, binding messageLocalId, cmid and
 * chatId to placeholders one to three, and reports how many rows it changed.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageWriteDaoImplMarkMessageSendingClosure2(
	private val sql: String,
	private val messageLocalId: String,
	private val cmid: String,
	private val chatId: Long,
) : suspend (SQLiteConnection) -> Int {
	override suspend fun invoke(connection: SQLiteConnection): Int {
		val _stmt: SQLiteStatement = connection.prepare(sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindText(_argIndex, messageLocalId)
			_argIndex = 2
			_stmt.bindText(_argIndex, cmid)
			_argIndex = 3
			_stmt.bindLong(_argIndex, chatId)
			// A single step performs the write. Its boolean result is ignored, and the changed-row
			// count comes from the connection afterwards.
			_stmt.step()
			val _result: Int
			_result = getTotalChangedRows(connection).toInt()
			return _result
		} finally {
			_stmt.close()
		}
	}
}
