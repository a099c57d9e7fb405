/*
 * Runs a prepared statement with four bound values on the given SQLite connection and closes it in
 * finally, so a failing bind or step still releases the statement.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

internal class MessageWriteDaoImplUpdateConversationForLocalMessageClosure2(
    private val sql: String,
    private val preview: String,
    private val activityAt: Long,
    private val localId: String,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> Unit {
    override suspend fun invoke(connection: SQLiteConnection) {
        val stmt = connection.prepare(sql)
        // Bind positions start at 1, and the bind order here must match the placeholder order in
        // sql: preview, activityAt, localId, chatId.
        var index = 1
        try {
            stmt.bindText(index++, preview)
            stmt.bindLong(index++, activityAt)
            stmt.bindText(index++, localId)
            stmt.bindLong(index++, chatId)
            stmt.step()
        } finally {
            stmt.close()
        }
    }
}
