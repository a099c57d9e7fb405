/*
 * Runs one caller-supplied statement with chatId bound to placeholder 1. It executes the statement
 * once with step(), reads no rows and closes the statement in finally even when binding or
 * execution throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class ConversationSyncDaoImplDeleteAllMembershipsClosure2(
    private val sql: String,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> Unit {
    override suspend fun invoke(connection: SQLiteConnection) {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        var _argIndex: Int = 1
        try {
            _stmt.bindLong(_argIndex, chatId)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}
