/*
 * Runs one parameterized SQL write as a suspend function on a connection, binding a nullable value
 * then a required id.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

// Binds the arguments and executes an update statement
internal class ConversationListDaoImplUpdateRemovedThroughClosure2(
    private val sql: String,
    private val chatIdx: Long?,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> Unit {
    override suspend fun invoke(connection: SQLiteConnection) {
        val stmt = connection.prepare(sql)
        try {
            var argIndex = 1
            // Null binds SQL NULL, so placeholder 1 is filled either way.
            if (chatIdx == null) stmt.bindNull(argIndex) else stmt.bindLong(argIndex, chatIdx)
            argIndex = 2
            stmt.bindLong(argIndex, chatId)
            stmt.step()
        } finally {
            // Runs even if binding or step throws.
            stmt.close()
        }
    }
}
