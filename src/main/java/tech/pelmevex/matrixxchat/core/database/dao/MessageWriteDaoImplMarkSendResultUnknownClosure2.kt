/*
 * Runs a caller-supplied write statement for one outbox operation and returns how many rows it
 * changed. nextAttemptAt, errorCode and updatedAt fill the first three placeholders, and
 * operationId, cmid and leaseOwner fill the last three.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageWriteDaoImplMarkSendResultUnknownClosure2(
	private val sql: String,
	private val nextAttemptAt: Long,
	private val errorCode: String,
	private val updatedAt: Long,
	private val operationId: String,
	private val cmid: String,
	private val leaseOwner: String,
) : suspend (SQLiteConnection) -> Int {
	override suspend fun invoke(connection: SQLiteConnection): Int {
		val _stmt: SQLiteStatement = connection.prepare(sql)
		try {
			// Binding is by index, so reordering these calls without changing sql would pair each
			// value with the wrong placeholder.
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, nextAttemptAt)
			_argIndex = 2
			_stmt.bindText(_argIndex, errorCode)
			_argIndex = 3
			_stmt.bindLong(_argIndex, updatedAt)
			_argIndex = 4
			_stmt.bindText(_argIndex, operationId)
			_argIndex = 5
			_stmt.bindText(_argIndex, cmid)
			_argIndex = 6
			_stmt.bindText(_argIndex, leaseOwner)
			// The statement is stepped once. The changed-row count read next from the connection
			// is 0 if no row matched the bound values.
			_stmt.step()
			val _result: Int
			_result = getTotalChangedRows(connection).toInt()
			return _result
		} finally {
			_stmt.close()
		}
	}
}
