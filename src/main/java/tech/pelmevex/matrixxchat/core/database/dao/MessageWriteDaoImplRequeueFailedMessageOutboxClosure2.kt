/*
 * Runs one prepared write statement on the given SQLite connection and returns how many rows it
 * changed. The SQL text comes in through the constructor. invoke binds nine values to placeholders
 * 1 through 9 in a fixed order, steps once, and then reads the change count from the connection.
 * The statement is closed in finally, even if binding or stepping throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class MessageWriteDaoImplRequeueFailedMessageOutboxClosure2(
	private val sql: String,
	private val updatedAt: Long,
	private val operationId: String,
	private val cmid: String,
	private val messageLocalId: String,
	private val chatId: Long,
	private val expectedErrorCode: String,
	private val expectedFailureClass: String,
	private val expectedFailurePolicyVersion: Int,
) : suspend (SQLiteConnection) -> Int {
	override suspend fun invoke(connection: SQLiteConnection): Int {
		val _stmt: SQLiteStatement = connection.prepare(sql)
		try {
			var _argIndex: Int = 1
			// updatedAt fills both placeholder 1 and placeholder 2, so the SQL must contain two
			// placeholders for it, in that position, ahead of the identifiers and the
			// expected-failure filters.
			_stmt.bindLong(_argIndex, updatedAt)
			_argIndex = 2
			_stmt.bindLong(_argIndex, updatedAt)
			_argIndex = 3
			_stmt.bindText(_argIndex, operationId)
			_argIndex = 4
			_stmt.bindText(_argIndex, cmid)
			_argIndex = 5
			_stmt.bindText(_argIndex, messageLocalId)
			_argIndex = 6
			_stmt.bindLong(_argIndex, chatId)
			_argIndex = 7
			_stmt.bindText(_argIndex, expectedErrorCode)
			_argIndex = 8
			_stmt.bindText(_argIndex, expectedFailureClass)
			_argIndex = 9
			_stmt.bindLong(_argIndex, expectedFailurePolicyVersion.toLong())
			_stmt.step()
			return getTotalChangedRows(connection)
		} finally {
			_stmt.close()
		}
	}
}
