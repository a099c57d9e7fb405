/*
 * Each call syncs one page of either a full snapshot or of changes for a scope, with the limit
 * defaulting to 100.
 */
package tech.pelmevex.matrixxchat.core.data

interface ConversationSyncRepository {
    suspend fun syncSnapshotPage(
        scope: ConversationSyncScope = ConversationSyncScope(),
        limit: Int = 100,
    ): ConversationSyncResult

    suspend fun syncChangesPage(
        scope: ConversationSyncScope = ConversationSyncScope(),
        limit: Int = 100,
    ): ConversationSyncResult
}
