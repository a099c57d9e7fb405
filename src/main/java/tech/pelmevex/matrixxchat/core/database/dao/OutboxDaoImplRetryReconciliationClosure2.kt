/*
 * Runs one prepared update on a SQLite connection and returns how many rows it changed. It binds
 * five values by position: the next-attempt time, error code, update time, operation id and lease
 * owner, so the SQL text must list its placeholders in that order.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class OutboxDaoImplRetryReconciliationClosure2(
    private val sql: String,
    private val nextAttemptAt: Long,
    private val errorCode: String,
    private val updatedAt: Long,
    private val operationId: String,
    private val leaseOwner: String,
) : suspend (SQLiteConnection) -> Int {

    override suspend fun invoke(connection: SQLiteConnection): Int {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, nextAttemptAt)
            _argIndex = 2
            _stmt.bindText(_argIndex, errorCode)
            _argIndex = 3
            _stmt.bindLong(_argIndex, updatedAt)
            _argIndex = 4
            _stmt.bindText(_argIndex, operationId)
            _argIndex = 5
            _stmt.bindText(_argIndex, leaseOwner)
            _stmt.step()
            return getTotalChangedRows(connection)
        } finally {
            // Released in finally so that a failed bind or step still frees the statement.
            _stmt.close()
        }
    }
}
