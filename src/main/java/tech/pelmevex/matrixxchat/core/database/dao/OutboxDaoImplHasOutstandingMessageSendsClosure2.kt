/*
 * Runs a parameterless query and reads the first column of the first row as an integer: any
 * nonzero value such as 1 or 7 yields true, while 0 or an empty result yields false.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class OutboxDaoImplHasOutstandingMessageSendsClosure2(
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
