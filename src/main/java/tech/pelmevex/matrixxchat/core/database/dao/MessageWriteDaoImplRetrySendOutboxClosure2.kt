/*
 * Executes one prepared write statement that sets a next attempt time, an error code and
 * updatedAt. The row is matched by operationId, cmid and leaseOwner. It returns the changed-row
 * count from the connection after one step, so zero means no row matched. The statement is closed
 * in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class MessageWriteDaoImplRetrySendOutboxClosure2(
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
			var _argIndex: Int = 1
			// Here the values to write take placeholders 1 to 3 and the row-matching values take 4
			// to 6, so the SQL must use that same order.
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
			_stmt.step()
			return getTotalChangedRows(connection)
		} finally {
			_stmt.close()
		}
	}
}
