/*
 * Runs one prepared update on a SQLite connection and returns how many rows it changed. It binds
 * the next-attempt time, error code, update time and operation id by position to placeholders 1
 * through 4, so the SQL text must list them in that order.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class OutboxDaoImplRecordAmbiguousResultClosure2(
    private val sql: String,
    private val nextAttemptAt: Long,
    private val errorCode: String,
    private val updatedAt: Long,
    private val operationId: String,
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
            _stmt.step()
            return getTotalChangedRows(connection)
        } finally {
            // Closing in finally frees the statement even when binding or stepping throws.
            _stmt.close()
        }
    }
}
