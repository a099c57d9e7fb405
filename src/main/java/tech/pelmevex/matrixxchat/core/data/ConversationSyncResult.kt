/*
 * Outcomes of one sync page call: skipped, committed snapshot or changes with a hasMore flag, a
 * request for a snapshot, or a rejection.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncCommitOutcome

sealed interface ConversationSyncResult {
    data object SkippedUnauthenticated : ConversationSyncResult

    /**
     * hasMore tells the caller whether another page is pending, and commitOutcome carries the
     * result of the database commit.
     */
    data class ChangesCommitted(
        val changeCount: Int,
        val hasMore: Boolean,
        val commitOutcome: ChatSyncCommitOutcome,
    ) : ConversationSyncResult

    data class SnapshotCommitted(
        val itemCount: Int,
        val hasMore: Boolean,
        val commitOutcome: ChatSyncCommitOutcome,
    ) : ConversationSyncResult

    data object SnapshotRequired : ConversationSyncResult

    data class Rejected(
        val code: Int,
        val message: String,
    ) : ConversationSyncResult

    data class ContractRejected(
        val message: String,
    ) : ConversationSyncResult
}
