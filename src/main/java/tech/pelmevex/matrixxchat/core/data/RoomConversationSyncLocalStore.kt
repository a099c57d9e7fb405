/*
 * Passes conversation sync state reads, snapshot restarts and page commits for a scope straight to
 * ConversationSyncDao and adds no logic of its own. Snapshot pages and change pages are committed
 * through separate calls, and each returns the DAO's ChatSyncCommitOutcome unchanged.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.dao.ConversationSyncDao
import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncStateEntity
import tech.pelmevex.matrixxchat.core.database.sync.ChatChangesCommit
import tech.pelmevex.matrixxchat.core.database.sync.ChatSnapshotCommit
import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncCommitOutcome

internal class RoomConversationSyncLocalStore(
    private val dao: ConversationSyncDao
) : ConversationSyncLocalStore {
    /**
     * Null when the DAO has no state row for scopeKey.
     */
    override suspend fun state(scopeKey: String): ConversationSyncStateEntity? =
        dao.state(scopeKey)

    override suspend fun restartFromSnapshot(scopeKey: String) {
        dao.restartFromSnapshot(scopeKey)
    }

    override suspend fun commitSnapshotPage(commit: ChatSnapshotCommit): ChatSyncCommitOutcome =
        dao.commitSnapshotPage(commit)

    override suspend fun commitChangesPage(commit: ChatChangesCommit): ChatSyncCommitOutcome =
        dao.commitChangesPage(commit)
}
