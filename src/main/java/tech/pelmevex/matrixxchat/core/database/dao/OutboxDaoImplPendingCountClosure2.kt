/*
 * Runs a parameterless query and returns the first column of its first row as an Int, or 0 when no
 * row comes back; the Long read is narrowed with toInt, keeping only its low 32 bits.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class OutboxDaoImplPendingCountClosure2(
    private val sql: String,
) : suspend (SQLiteConnection) -> Int {
    override suspend fun invoke(connection: SQLiteConnection): Int {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        try {
            val _result: Int
            if (_stmt.step()) {
                val _tmp: Int
                _tmp = _stmt.getLong(0).toInt()
                _result = _tmp
            } else {
                _result = 0
            }
            return _result
        } finally {
            _stmt.close()
        }
    }
}
