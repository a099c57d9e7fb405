/*
 * Abstracts local persistence for conversation sync. Snapshot pages and change pages are committed
 * separately, each reporting a ChatSyncCommitOutcome, and per-scope sync state is read or reset by
 * scope key.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncStateEntity
import tech.pelmevex.matrixxchat.core.database.sync.ChatChangesCommit
import tech.pelmevex.matrixxchat.core.database.sync.ChatSnapshotCommit
import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncCommitOutcome

/** Local store for conversation sync commits and sync state. */
interface ConversationSyncLocalStore {
    suspend fun commitSnapshotPage(commit: ChatSnapshotCommit): ChatSyncCommitOutcome
    suspend fun commitChangesPage(commit: ChatChangesCommit): ChatSyncCommitOutcome
    suspend fun state(scopeKey: String): ConversationSyncStateEntity?
    suspend fun restartFromSnapshot(scopeKey: String)
}
