/*
 * Runs one parameterized SQL statement on a supplied connection and returns the changed-row count,
 * callable as a suspend function from connection to Int.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageUndoDaoImplTransitionPendingActionClosure2(
    private val sql: String,
    private val nextState: String,
    private val updatedAt: Long,
    private val actionId: String,
    private val expectedState: String
) : suspend (SQLiteConnection) -> Int {

    override suspend fun invoke(connection: SQLiteConnection): Int {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        try {
            // Placeholders are filled by position 1 to 4, so the SQL text must expect next state,
            // time, action id and expected state in that order.
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, nextState)
            _argIndex = 2
            _stmt.bindLong(_argIndex, updatedAt)
            _argIndex = 3
            _stmt.bindText(_argIndex, actionId)
            _argIndex = 4
            _stmt.bindText(_argIndex, expectedState)
            _stmt.step()
            // Reads the connection's changed-row count after the single step.
            return getTotalChangedRows(connection).toInt()
        } finally {
            _stmt.close()
        }
    }
}
