/*
 * Runs one prepared update on a SQLite connection and returns the number of rows it changed. The
 * SQL needs four placeholders: the next-attempt time, the error code, then the same now value at
 * positions 3 and 4.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class OutboxDaoImplRecoverExpiredSendingAsUnknownClosure2(
    private val sql: String,
    private val nextAttemptAt: Long,
    private val errorCode: String,
    private val now: Long,
) : suspend (SQLiteConnection) -> Int {

    override suspend fun invoke(connection: SQLiteConnection): Int {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, nextAttemptAt)
            _argIndex = 2
            _stmt.bindText(_argIndex, errorCode)
            _argIndex = 3
            _stmt.bindLong(_argIndex, now)
            _argIndex = 4
            // Both slots take now, so the statement compares and stamps with one clock reading.
            _stmt.bindLong(_argIndex, now)
            _stmt.step()
            return getTotalChangedRows(connection)
        } finally {
            _stmt.close()
        }
    }
}
