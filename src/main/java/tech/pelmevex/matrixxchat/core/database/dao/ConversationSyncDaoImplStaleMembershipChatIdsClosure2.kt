/*
 * Runs the supplied query on a connection, binding scopeKey to the first placeholder and
 * snapshotRevision to the second, and returns the first column of every result row as a Long, in
 * the order the rows are stepped.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.sqlite.SQLiteConnection

/** Collects the chat ids of a scope whose membership belongs to the given snapshot revision query. */
internal class ConversationSyncDaoImplStaleMembershipChatIdsClosure2(
    private val sql: String,
    private val scopeKey: String,
    private val snapshotRevision: String,
) : suspend (SQLiteConnection) -> List<Long> {

    override suspend fun invoke(connection: SQLiteConnection): List<Long> {
        val statement = connection.prepare(sql)
        return try {
            val chatIds = mutableListOf<Long>()
            // Placeholders are numbered from 1, so scopeKey is bound to index 1 and
            // snapshotRevision to index 2.
            var bindIndex = 1
            statement.bindText(bindIndex, scopeKey)
            bindIndex += 1
            statement.bindText(bindIndex, snapshotRevision)
            // An empty result produces an empty list, not null.
            while (statement.step()) {
                chatIds += statement.getLong(0)
            }
            chatIds
        } finally {
            // Closing in finally releases the statement even when binding or stepping throws.
            statement.close()
        }
    }
}
