/*
 * Binds a preview, optional activity time, optional last message id and chat id into the given
 * SQL, executes it once on the passed connection and returns how many rows it changed.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class MessageUndoDaoImplUpdateConversationProjectionClosure2(
    private val sql: String,
    private val preview: String,
    private val localActivityAt: Long?,
    private val lastMessageLocalId: String?,
    private val chatId: Long
) : suspend (SQLiteConnection) -> Int {

    override suspend fun invoke(connection: SQLiteConnection): Int {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, preview)
            _argIndex = 2
            // A null activity time or message id binds SQL NULL rather than being skipped, so
            // later placeholder positions stay fixed.
            if (localActivityAt == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindLong(_argIndex, localActivityAt)
            }
            _argIndex = 3
            if (lastMessageLocalId == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, lastMessageLocalId)
            }
            _argIndex = 4
            _stmt.bindLong(_argIndex, chatId)
            _stmt.step()
            return getTotalChangedRows(connection).toInt()
        } finally {
            _stmt.close()
        }
    }
}
