/*
 * Applies paged results of a remote conversation sync to local storage and refuses pages that
 * would break the sequence. commitSnapshotPage and commitChangesPage follow the same path:
 * validate the page, read the stored sync state for its scope key, check for a replay, check
 * continuity against that state, merge conversations and memberships, and then write a new state
 * row. That row records the request kind, cursor key and response digest of the page. Snapshot
 * pages must start with a page that has no request cursor, and each later page must carry the
 * stored nextSnapshotCursor. Change pages are accepted only after the stored phase is COMPLETE,
 * and their request cursor must equal the stored changeCursor.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncMembershipEntity
import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncStateEntity
import tech.pelmevex.matrixxchat.core.database.sync.ChatChangesCommit
import tech.pelmevex.matrixxchat.core.database.sync.ChatSnapshotCommit
import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncCommitOutcome
import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncRequestKind
import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncStateException
import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncTombstoneReason
import tech.pelmevex.matrixxchat.core.database.sync.RemoteConversationPatch
import tech.pelmevex.matrixxchat.core.database.sync.chatSyncRequestCursorKey

/**
 * Local commits for snapshot and change pages of the conversation sync.
 *
 * Each page carries its request cursor and response digest, so a page that is committed
 * again is recognized and reported as replayed instead of being applied twice.
 */
abstract class ConversationSyncDao {
    /**
     * Returns REPLAYED for a repeat of the last committed snapshot request and APPLIED otherwise.
     * Any broken rule throws ChatSyncStateException.
     */
    open suspend fun commitSnapshotPage(commit: ChatSnapshotCommit): ChatSyncCommitOutcome {
        validateSnapshotCommit(commit)
        val current = state(commit.scopeKey)
        // A first page (no request cursor) against a stored state with a different snapshot
        // revision starts a fresh snapshot. The replay check is skipped so that a matching stored
        // request cannot report it as replayed.
        val startsNewSnapshot = commit.requestCursor == null &&
            current != null &&
            current.snapshotRevision != commit.snapshotRevision

        // This branch runs when there is no stored state or when the revision is unchanged. For
        // example, a first page resent with the same revision and digest returns REPLAYED, while
        // the same request with a different digest throws.
        if (!startsNewSnapshot) {
            val replayed = replayOutcome(
                current = current,
                requestKind = ChatSyncRequestKind.SNAPSHOT,
                requestCursorKey = chatSyncRequestCursorKey(commit.requestCursor),
                responseDigest = commit.responseDigest
            )
            if (replayed != null) return replayed
        }

        // These checks apply only to continuation pages. A first page skips them, so it can
        // replace stored state in any phase.
        if (commit.requestCursor != null) {
            checkState(current != null) {
                "Snapshot continuation has no local state"
            }
            checkState(current?.phase == "SNAPSHOT_IN_PROGRESS") {
                "Snapshot continuation is not in progress"
            }
            checkState(current?.nextSnapshotCursor == commit.requestCursor) {
                "Snapshot cursor does not match the committed continuation"
            }
            checkState(current?.snapshotRevision == commit.snapshotRevision) {
                "Snapshot revision changed during pagination"
            }
            checkState(current?.changeCursor == commit.changeCursor) {
                "Snapshot change cursor changed during pagination"
            }
            // current is tested again because checkState is an ordinary function, so the compiler
            // does not narrow the type of current after the earlier calls.
            checkState(
                current != null &&
                    current.includeArchived == commit.includeArchived &&
                    current.workspaceId == commit.workspaceId
            ) {
                "Snapshot filter changed during pagination"
            }
        }

        // Each membership is stamped with this snapshot's revision, which is how completion tells
        // rows seen in this snapshot apart from older ones.
        mergeRemoteConversations(commit.items)
        upsertMemberships(
            commit.items.map { item ->
                ConversationSyncMembershipEntity(
                    commit.scopeKey,
                    item.chatId,
                    commit.snapshotRevision,
                    item.revision
                )
            }
        )

        // A page with no next cursor ends the snapshot and triggers cleanup of conversations that
        // no page of this revision mentioned.
        val complete = commit.nextSnapshotCursor == null
        if (complete) {
            // The ids are read before deleteStaleMemberships runs with the same arguments, so they
            // come from the rows that the deletion may remove.
            val staleIds = staleMembershipChatIds(
                scopeKey = commit.scopeKey,
                snapshotRevision = commit.snapshotRevision
            )
            deleteStaleMemberships(commit.scopeKey, commit.snapshotRevision)
            // deleteRemoteOrphans is skipped entirely when the list of stale ids is empty.
            if (staleIds.isNotEmpty()) deleteRemoteOrphans(staleIds)
        }

        // A first page resets the sequence and watermark to 0, and a continuation page carries
        // them over. For example, a stored lastAppliedSequence of 57 stays 57 across continuation
        // pages and drops to 0 when a new first page arrives.
        val previous = current
        upsertState(
            ConversationSyncStateEntity(
                scopeKey = commit.scopeKey,
                contractVersion = commit.contractVersion,
                includeArchived = commit.includeArchived,
                workspaceId = commit.workspaceId,
                phase = if (complete) "COMPLETE" else "SNAPSHOT_IN_PROGRESS",
                snapshotRevision = commit.snapshotRevision,
                nextSnapshotCursor = commit.nextSnapshotCursor,
                changeCursor = commit.changeCursor,
                lastAppliedSequence = if (commit.requestCursor == null) 0L else previous?.lastAppliedSequence ?: 0L,
                lastWatermark = if (commit.requestCursor == null) 0L else previous?.lastWatermark ?: 0L,
                lastServerTime = commit.serverTime,
                lastRequestKind = ChatSyncRequestKind.SNAPSHOT.name,
                lastRequestCursorKey = chatSyncRequestCursorKey(commit.requestCursor),
                lastResponseDigest = commit.responseDigest,
                updatedAt = commit.committedAt
            )
        )
        return ChatSyncCommitOutcome.APPLIED
    }

    /**
     * Returns REPLAYED for a repeat of the last committed change request and APPLIED otherwise.
     * Any broken rule throws ChatSyncStateException.
     */
    open suspend fun commitChangesPage(commit: ChatChangesCommit): ChatSyncCommitOutcome {
        validateChangesCommit(commit)
        val current = state(commit.scopeKey)
        // The replay check runs before the cursor check. Suppose a page with request cursor "a"
        // was committed and moved the stored cursor to "b". Resending "a" with the same digest
        // then returns REPLAYED instead of failing the cursor check.
        val replayed = replayOutcome(
            current = current,
            requestKind = ChatSyncRequestKind.CHANGES,
            requestCursorKey = chatSyncRequestCursorKey(commit.requestCursor),
            responseDigest = commit.responseDigest
        )
        if (replayed != null) return replayed

        checkState(current != null) {
            "Chat changes require a completed snapshot"
        }
        checkState(current?.phase == "COMPLETE") {
            "Chat snapshot is incomplete"
        }
        // Pages must be applied in chain order: each page's request cursor is the next cursor
        // stored by the page before it.
        checkState(current?.changeCursor == commit.requestCursor) {
            "Change cursor does not match the last committed cursor"
        }
        // The non-null check is repeated here because the checkState calls above do not narrow the
        // type of current.
        val active = requireNotNull(current)
        val activeSnapshotRevision = active.snapshotRevision
            ?: throw ChatSyncStateException("Completed snapshot revision is missing")
        // The watermark may stay the same from page to page but must never go down.
        checkState(commit.watermark >= active.lastWatermark) {
            "Change watermark moved backwards"
        }

        // Sequences must rise strictly across the page and above the stored value. For example,
        // with a stored value of 10, the sequence 11, 13 is accepted, but 11, 13, 12 throws at 12.
        var appliedSequence = active.lastAppliedSequence
        commit.changes.forEach { change ->
            checkState(change.sequence > appliedSequence) {
                "Chat change sequence replayed or moved backwards"
            }
            appliedSequence = change.sequence

            val upsert = change.upsert
            // An upsert merges the patch and stamps its membership with the active snapshot
            // revision, so the conversation counts as part of the current snapshot.
            if (upsert != null) {
                checkState(change.tombstoneReason == null) {
                    "Upsert cannot also be a tombstone"
                }
                checkState(upsert.chatId == change.chatId && upsert.revision == change.revision) {
                    "Upsert identity does not match its change envelope"
                }
                mergeRemoteConversations(listOf(upsert))
                upsertMemberships(
                    listOf(
                        ConversationSyncMembershipEntity(
                            commit.scopeKey,
                            change.chatId,
                            activeSnapshotRevision,
                            change.revision
                        )
                    )
                )
            } else {
                // A change without an upsert must carry a tombstone reason. The reason decides how
                // much local data is removed.
                val reason = change.tombstoneReason
                    ?: throw ChatSyncStateException("Change contains neither upsert nor tombstone")
                applyTombstone(
                    scopeKey = commit.scopeKey,
                    chatId = change.chatId,
                    revision = change.revision,
                    reason = reason
                )
            }
        }

        // For example, sequences ending at 21 with a watermark of 20 throw here.
        checkState(appliedSequence <= commit.watermark) {
            "Change sequence crossed its batch watermark"
        }

        // An empty final page that keeps its cursor records no request, so it can be polled again.
        val replayableEmptyCheckpoint = commit.changes.isEmpty() && !commit.hasMore &&
            commit.nextChangeCursor == commit.requestCursor

        // The stored state is updated in place: the phase and snapshot revision are kept from the
        // current row, and the continuation cursor is cleared.
        upsertState(
            active.copy(
                nextSnapshotCursor = null,
                changeCursor = commit.nextChangeCursor,
                lastAppliedSequence = if (commit.hasMore) {
                    appliedSequence
                } else {
                    maxOf(appliedSequence, commit.watermark)
                },
                lastWatermark = commit.watermark,
                lastServerTime = commit.serverTime,
                lastRequestKind = if (replayableEmptyCheckpoint) null else ChatSyncRequestKind.CHANGES.name,
                lastRequestCursorKey = if (replayableEmptyCheckpoint) {
                    null
                } else {
                    chatSyncRequestCursorKey(commit.requestCursor)
                },
                lastResponseDigest = if (replayableEmptyCheckpoint) null else commit.responseDigest,
                updatedAt = commit.committedAt
            )
        )
        return ChatSyncCommitOutcome.APPLIED
    }

    /**
     * Builds each conversation row from the remote patch for server-owned fields. Local-only
     * fields such as drafts, recording state and counters are kept from any existing row.
     */
    private suspend fun mergeRemoteConversations(items: List<RemoteConversationPatch>) {
        if (items.isEmpty()) return
        // Both lookups are done once for the whole batch instead of once per item.
        val existing = conversationsByIds(items.map { it.chatId }).associateBy { it.chatId }
        val pendingDeletes = pendingDeleteChatIds(items.map { it.chatId }).toSet()

        upsertConversations(items.map { item ->
            val current = existing[item.chatId]
            // A local archive survives while the remote maxChatIdx has not moved past the archive
            // point. For example, with archiveAtChatIdx 40, an incoming 40 keeps it LOCAL and an
            // incoming 41 gives NONE. When archiveAtChatIdx is null, the stored maxChatIdx is used
            // instead.
            val preserveLocalArchive = current?.archiveKind == "LOCAL" &&
                item.maxChatIdx <= (current.archiveAtChatIdx ?: current.maxChatIdx)
            // A remote archive takes precedence over a preserved local archive.
            val archiveKind = when {
                item.archived -> "REMOTE"
                preserveLocalArchive -> "LOCAL"
                else -> "NONE"
            }
            // The title falls back to the stored title and then to a generated one. A pin override
            // or mute override is dropped once the server value equals it. archiveAtChatIdx keeps
            // the local point for a LOCAL archive and takes the incoming maxChatIdx for a REMOTE
            // one.
            ConversationEntity(
                chatId = item.chatId,
                title = item.title.ifBlank { current?.title ?: "Conversation ${item.chatId}" },
                preview = current?.preview ?: "",
                serverSort = item.serverSort,
                lastActivityAt = item.lastActivityAt,
                draftText = current?.draftText ?: "",
                draftMode = current?.draftMode ?: "STANDARD",
                draftTargetLocalId = current?.draftTargetLocalId,
                draftTargetMessageId = current?.draftTargetMessageId,
                draftTargetPreview = current?.draftTargetPreview,
                recordingState = current?.recordingState ?: "IDLE",
                recordingDraftId = current?.recordingDraftId,
                recordingElapsedMillis = current?.recordingElapsedMillis ?: 0L,
                draftUpdatedAt = current?.draftUpdatedAt,
                localActivityAt = current?.localActivityAt,
                lastMessageLocalId = current?.lastMessageLocalId,
                maxChatIdx = item.maxChatIdx,
                readChatIdx = item.readChatIdx,
                otherReadIdx = item.otherReadIdx,
                unreadCount = item.unreadCount,
                mentionCount = current?.mentionCount ?: 0,
                reactionCount = current?.reactionCount ?: 0,
                archived = item.archived || preserveLocalArchive,
                muted = item.muted,
                pinned = item.serverSort > 0L,
                archiveKind = archiveKind,
                archiveAtChatIdx = when (archiveKind) {
                    "LOCAL" -> current?.archiveAtChatIdx
                    "REMOTE" -> item.maxChatIdx
                    else -> null
                },
                markedUnread = current?.markedUnread ?: false,
                pinOverrideSort = current?.pinOverrideSort?.takeUnless { it == item.serverSort },
                muteOverride = current?.muteOverride?.takeUnless { it == item.muted },
                removedThroughChatIdx = when {
                    // For a conversation with a pending delete, the value is raised to cover the
                    // newest remote index. For example, a stored 30 and an incoming 45 give 45.
                    item.chatId in pendingDeletes -> maxOf(
                        current?.removedThroughChatIdx ?: 0L,
                        item.maxChatIdx
                    )

                    // Otherwise, the value is kept only while nothing newer has arrived. For
                    // example, a stored 30 with an incoming 35 becomes null.
                    current != null -> current.removedThroughChatIdx?.takeIf { item.maxChatIdx <= it }
                    else -> null
                },
                sourceRevision = item.revision
            )
        })
    }

    /**
     * Each tombstone reason removes a different amount of local data: one membership, one
     * membership plus the conversation's archive flag, or everything for the chat.
     */
    private suspend fun applyTombstone(
        scopeKey: String,
        chatId: Long,
        revision: String,
        reason: ChatSyncTombstoneReason
    ) {
        when (reason) {
            // Removes only this scope's membership and passes the id to deleteRemoteOrphans.
            ChatSyncTombstoneReason.FILTER_MISMATCH -> {
                deleteMembership(scopeKey, chatId)
                deleteRemoteOrphans(listOf(chatId))
            }

            // The conversation is kept and marked archived with the change revision, and only this
            // scope's membership is removed.
            ChatSyncTombstoneReason.USER_HIDDEN -> {
                markConversationArchived(chatId, revision)
                deleteMembership(scopeKey, chatId)
            }

            // Removes the memberships of every scope for the chat, then the conversation itself.
            ChatSyncTombstoneReason.ACCESS_REVOKED,
            ChatSyncTombstoneReason.GROUP_EXPIRED,
            ChatSyncTombstoneReason.DELETED -> {
                deleteAllMemberships(chatId)
                deleteConversation(chatId)
            }
        }
    }

    /**
     * Checks the page as a whole before anything is read or written, so an invalid page changes
     * nothing.
     */
    private fun validateSnapshotCommit(commit: ChatSnapshotCommit) {
        checkState(commit.scopeKey.isNotBlank()) {
            "Chat sync scope is required"
        }
        checkState(commit.contractVersion.isNotBlank()) {
            "Chat sync contract is required"
        }
        // workspaceId may be absent, but when it is given it must be positive.
        commit.workspaceId?.let { checkState(it > 0L) { "Workspace id must be positive" } }
        checkState(commit.responseDigest.isNotBlank()) {
            "Snapshot response digest is required"
        }
        checkState(commit.snapshotRevision.isNotBlank()) {
            "Snapshot revision is required"
        }
        checkState(commit.changeCursor.isNotBlank()) {
            "Snapshot change cursor is required"
        }
        checkState(commit.serverTime > 0L && commit.committedAt > 0L) {
            "Snapshot times must be positive"
        }
        val ids = commit.items.map { it.chatId }
        // For example, ids [5, 7, 5] have 2 distinct values against 3 items, so the page throws.
        checkState(ids.distinct().size == commit.items.size) {
            "Snapshot contains duplicate conversations"
        }
        commit.items.forEach { item ->
            validateRemoteConversation(item)
        }
    }

    private fun validateChangesCommit(commit: ChatChangesCommit) {
        checkState(commit.scopeKey.isNotBlank()) {
            "Chat sync scope is required"
        }
        // A change page always has both cursors. Unlike a snapshot page, it has no first-page form
        // without a request cursor.
        checkState(commit.requestCursor.isNotBlank() && commit.nextChangeCursor.isNotBlank()) {
            "Change cursors are required"
        }
        // && binds tighter than ||, so the cursor may stay the same only on a page with no changes
        // and no more pages. That is the empty checkpoint that commitChangesPage leaves
        // replayable.
        checkState(commit.nextChangeCursor != commit.requestCursor || commit.changes.isEmpty() && !commit.hasMore) {
            "A mutating or incomplete change page must advance its cursor"
        }
        checkState(commit.responseDigest.isNotBlank()) {
            "Change response digest is required"
        }
        checkState(commit.watermark >= 0L) {
            "Change watermark must not be negative"
        }
        checkState(commit.serverTime > 0L && commit.committedAt > 0L) {
            "Change times must be positive"
        }
        // Tombstone changes are checked for identity only, while upserts are also checked as
        // remote conversations.
        commit.changes.forEach { change ->
            checkState(change.sequence > 0L && change.chatId > 0L && change.revision.isNotBlank()) {
                "Invalid chat change identity"
            }
            change.upsert?.let(::validateRemoteConversation)
        }
    }

    /**
     * Rejects negative ids, indices and counts and a blank revision. A chatId of 0 is rejected as
     * well.
     */
    private fun validateRemoteConversation(item: RemoteConversationPatch) {
        checkState(
            item.chatId > 0L &&
                item.lastActivityAt >= 0L &&
                item.maxChatIdx >= 0L &&
                item.readChatIdx >= 0L
        ) {
            "Invalid remote conversation"
        }
        checkState(
            item.otherReadIdx >= 0L &&
                item.unreadCount >= 0 &&
                item.revision.isNotBlank()
        ) {
            "Invalid remote conversation counters"
        }
    }

    /**
     * A request matches when both its kind and its cursor key equal the stored ones. With no
     * stored state there is never a match, because the safe call yields null.
     */
    private fun replayOutcome(
        current: ConversationSyncStateEntity?,
        requestKind: ChatSyncRequestKind,
        requestCursorKey: String?,
        responseDigest: String
    ): ChatSyncCommitOutcome? {
        if (
            current?.lastRequestKind == requestKind.name &&
            current.lastRequestCursorKey == requestCursorKey
        ) {
            // A matching request with a different digest means the server answered the same
            // request differently, so the page throws instead of being applied.
            checkState(current.lastResponseDigest == responseDigest) {
                "The same sync request cursor produced a different response"
            }
            return ChatSyncCommitOutcome.REPLAYED
        }
        // null tells the caller to go on and apply the page.
        return null
    }

    /**
     * Every rule failure in this class becomes a ChatSyncStateException, and the message is built
     * only when a check fails.
     */
    private fun checkState(condition: Boolean, lazyMessage: () -> String) {
        if (!condition) throw ChatSyncStateException(lazyMessage())
    }

    /**
     * The commit methods call these storage operations, which a concrete subclass provides.
     */
    abstract suspend fun conversationsByIds(chatIds: List<Long>): List<ConversationEntity>

    abstract suspend fun deleteAllMemberships(chatId: Long)

    abstract suspend fun deleteConversation(chatId: Long)

    abstract suspend fun deleteMembership(scopeKey: String, chatId: Long)

    abstract suspend fun deleteRemoteOrphans(chatIds: List<Long>)

    abstract suspend fun deleteStaleMemberships(scopeKey: String, snapshotRevision: String)

    abstract suspend fun markConversationArchived(chatId: Long, revision: String)

    abstract suspend fun membershipChatIds(scopeKey: String): List<Long>

    abstract fun observeState(scopeKey: String): Flow<ConversationSyncStateEntity?>

    abstract suspend fun pendingDeleteChatIds(chatIds: List<Long>): List<Long>

    abstract suspend fun restartFromSnapshot(scopeKey: String)

    abstract suspend fun staleMembershipChatIds(scopeKey: String, snapshotRevision: String): List<Long>

    /**
     * Both commit methods read this once at the start. null means no sync state is stored for the
     * scope.
     */
    abstract suspend fun state(scopeKey: String): ConversationSyncStateEntity?

    abstract suspend fun upsertConversations(items: List<ConversationEntity>)

    /**
     * Called with one row per snapshot item, or with a single row for each upsert change.
     */
    abstract suspend fun upsertMemberships(items: List<ConversationSyncMembershipEntity>)

    /**
     * Both commit methods call this last, after all conversation and membership writes for the
     * page.
     */
    abstract suspend fun upsertState(state: ConversationSyncStateEntity)
}
