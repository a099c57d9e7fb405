/*
 * Runs a parameterless query and returns true only when the first column of its first row holds a
 * nonzero integer, so 3 gives true while 0 or no row at all gives false; finally closes the
 * statement.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class OutboxDaoImplHasOutstandingMessageReconciliationsClosure2(
    private val sql: String,
) : suspend (SQLiteConnection) -> Boolean {
    override suspend fun invoke(connection: SQLiteConnection): Boolean {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        try {
            val _result: Boolean
            if (_stmt.step()) {
                val _tmp: Int
                _tmp = _stmt.getLong(0).toInt()
                _result = _tmp != 0
            } else {
                _result = false
            }
            return _result
        } finally {
            _stmt.close()
        }
    }
}
