/*
 * Runs one caller-supplied statement with scopeKey bound as text to placeholder 1 and chatId as a
 * long to placeholder 2. It executes the statement once with step() and closes it in finally.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class ConversationSyncDaoImplDeleteMembershipClosure2(
    private val sql: String,
    private val scopeKey: String,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> Unit {
    override suspend fun invoke(connection: SQLiteConnection) {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        var _argIndex: Int = 1
        try {
            _stmt.bindText(_argIndex, scopeKey)
            // The order of bindings must match the placeholder order in sql.
            _argIndex = 2
            _stmt.bindLong(_argIndex, chatId)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}
