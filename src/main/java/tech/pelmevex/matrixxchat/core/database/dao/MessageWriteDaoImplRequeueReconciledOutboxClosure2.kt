/*
 * Executes one prepared write statement that is bound with a timestamp, the operation and message
 * identifiers and leaseOwner. It returns the number of rows changed, read from the connection
 * after a single step. The statement is closed whether or not binding or stepping fails.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal class MessageWriteDaoImplRequeueReconciledOutboxClosure2(
	private val sql: String,
	private val updatedAt: Long,
	private val operationId: String,
	private val cmid: String,
	private val leaseOwner: String,
) : suspend (SQLiteConnection) -> Int {
	override suspend fun invoke(connection: SQLiteConnection): Int {
		val _stmt: SQLiteStatement = connection.prepare(sql)
		try {
			var _argIndex: Int = 1
			// The same updatedAt goes into placeholders 1 and 2, so shifting the SQL's placeholder
			// order would misbind every later value.
			_stmt.bindLong(_argIndex, updatedAt)
			_argIndex = 2
			_stmt.bindLong(_argIndex, updatedAt)
			_argIndex = 3
			_stmt.bindText(_argIndex, operationId)
			_argIndex = 4
			_stmt.bindText(_argIndex, cmid)
			_argIndex = 5
			_stmt.bindText(_argIndex, leaseOwner)
			_stmt.step()
			return getTotalChangedRows(connection)
		} finally {
			_stmt.close()
		}
	}
}
