/*
 * Keeps the local conversation table as the source for the chat list, filling it from the server's
 * chat list and reading it back as paged, single-row, share-destination and count flows. Refresh
 * pulls the remote list and merges each row with the stored entity, so local drafts, previews,
 * recording state and archive, pin, mute and removal state survive, then upserts the batch. Pin,
 * mute, delete and resuming pending actions go through the action coordinator, while archive and
 * draft changes write straight to the DAOs. Each method that takes a chat id rejects a
 * non-positive one before touching storage.
 */
package tech.pelmevex.matrixxchat.core.data

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import tech.pelmevex.matrixxchat.core.database.dao.ConversationListDao
import tech.pelmevex.matrixxchat.core.database.dao.ConversationSyncDao
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.Conversation
import tech.pelmevex.matrixxchat.core.network.AccessTokenProvider
import tech.pelmevex.matrixxchat.core.network.ChatDto
import tech.pelmevex.matrixxchat.core.network.ChatListRequest
import tech.pelmevex.matrixxchat.core.network.ImApi
import tech.pelmevex.matrixxchat.core.network.ServerClock
import tech.pelmevex.matrixxchat.core.network.isHiddenAtCurrentBoundary

/**
 * The injected clock is used only to stamp composer draft update times and defaults to wall-clock
 * milliseconds.
 */
class OfflineFirstConversationRepository(
    private val conversationDao: ConversationListDao,
    private val conversationSyncDao: ConversationSyncDao,
    private val api: ImApi,
    private val accessTokenProvider: AccessTokenProvider,
    private val serverClock: ServerClock,
    private val actionCoordinator: ConversationActionCoordinator,
    private val clock: ConversationActionClock = ConversationActionClock { System.currentTimeMillis() },
) : ConversationRepository {
    // The pager asks the factory for a fresh DAO paging source on each invalidation. Prefetch
    // distance is at least 5: a page size of 50 gives 10, while 20 gives max(5, 4) = 5. Both raise
    // flags come from the same policy value, so draft and local activity ordering are always
    // switched on or off together.
    override fun pagedConversations(query: ConversationListQuery): Flow<PagingData<Conversation>> =
        Pager(
            config = PagingConfig(
                pageSize = query.pageSize,
                initialLoadSize = query.pageSize,
                prefetchDistance = maxOf(5, query.pageSize / 5),
                enablePlaceholders = false,
            ),
            pagingSourceFactory = {
                conversationDao.pagingSource(
                    archivedOnly = query.filter == ConversationListFilter.ARCHIVED,
                    unreadOnly = query.filter == ConversationListFilter.UNREAD,
                    searchQuery = query.searchQuery.trim(),
                    raiseDraftActivity = query.activityOrdering == ConversationActivityOrderingPolicy.DRAFT_AND_LOCAL_ACTIVITY,
                    raiseLocalActivity = query.activityOrdering == ConversationActivityOrderingPolicy.DRAFT_AND_LOCAL_ACTIVITY,
                )
            },
        ).flow.map { pagingData -> pagingData.map { it.asExternalModel() } }

    // Emits null while no row exists for the id, and a mapped model once one appears.
    override fun observeConversation(chatId: Long): Flow<Conversation?> {
        require(chatId > 0) { "chatId must be positive" }
        return conversationDao.observeConversation(chatId).map { it?.asExternalModel() }
    }

    override fun observeShareDestinations(
        sourceChatId: Long,
        limit: Int,
    ): Flow<List<Conversation>> {
        require(sourceChatId > 0) { "sourceChatId must be positive" }
        // Limits outside 1..200, including zero and negatives, throw before the DAO is queried.
        require(limit in 1..200) { "Share destination limit must be between 1 and 200" }
        return conversationDao.observeShareDestinations(sourceChatId, limit)
            .map { entities -> entities.map { it.asExternalModel() } }
    }

    // The search text is trimmed here as in pagedConversations, so the count matches the paged
    // list for the same query. The status is recomputed whenever either the count or the sync
    // state under the ConversationSyncScope(false) key emits.
    override fun observeListStatus(
        query: ConversationListQuery,
    ): Flow<ConversationListStatus> =
        combine(
            conversationDao.observeVisibleCount(
                archivedOnly = query.filter == ConversationListFilter.ARCHIVED,
                unreadOnly = query.filter == ConversationListFilter.UNREAD,
                searchQuery = query.searchQuery.trim(),
            ),
            conversationSyncDao.observeState(ConversationSyncScope(false).storageKey),
        ) { visibleCount, syncState ->
            observeListStatusLambda(visibleCount, syncState)
        }

    override suspend fun resumePendingActions() = actionCoordinator.resumePending()

    override suspend fun refresh(): RefreshResult {
        // A missing or blank token returns before any network call, so nothing local changes.
        if (accessTokenProvider.accessToken().isNullOrBlank()) {
            return RefreshResult.SkippedUnauthenticated
        }
        val response = api.chatList(ChatListRequest())
        // Any non-zero server code is passed back unchanged; a success code without data becomes
        // Rejected(-1, "missing_data").
        if (response.code != 0) {
            return RefreshResult.Rejected(response.code, response.msg)
        }
        val data = response.data ?: return RefreshResult.Rejected(-1, "missing_data")
        // Server time arrives in seconds and is fed to the server clock in milliseconds, so 12
        // becomes 12000.
        serverClock.observe(data.serverTime * MILLIS_PER_SECOND)
        val remoteIds = data.list.map(ChatDto::chatId)
        val existing = conversationDao.byIds(remoteIds).associateBy(ConversationEntity::chatId)
        // An empty remote list skips the pending-deletion query and leaves the set empty.
        val pendingDeletions = if (remoteIds.isEmpty()) {
            emptySet()
        } else {
            conversationDao.pendingDeleteChatIds(remoteIds).toSet()
        }
        val entities = data.list.map {
            val current = existing[it.chatId]
            // A local archive holds until the remote side has messages past the archive point.
            val shouldPreserveLocalArchive = current?.archiveKind == "LOCAL" &&
                it.chatIdx <= (
                    current.archiveAtChatIdx
                        ?: current.maxChatIdx
                    )
            // A chat the server hides is archived remotely, as the sync path stores it.
            val remoteArchived = it.isHiddenAtCurrentBoundary()
            // A stored pin override is kept only while it still differs from the server sort. With
            // override 3 and server sort 3 it becomes null, so a matching server value clears it.
            val pinOverride =
                current?.pinOverrideSort?.takeIf { override -> override != it.sort }
            val mutedFlag = it.mute != 0
            // Same rule as the pin override: once the server's mute flag equals the local
            // override, the override is dropped.
            val muteOverride =
                current?.muteOverride?.takeIf { override -> override != mutedFlag }
            // A chat with a pending deletion is hidden through the higher of its stored and remote
            // index, e.g. stored 40 and remote 42 give 42. Otherwise a stored removal mark
            // survives only while the remote index has not passed it: remote 40 against mark 40
            // keeps it, remote 45 drops it to null.
            val removedThroughChatIdx = when {
                it.chatId in pendingDeletions ->
                    maxOf(current?.removedThroughChatIdx ?: 0, it.chatIdx)
                current?.removedThroughChatIdx?.takeIf { removed ->
                    it.chatIdx <= removed
                } != null ->
                    current.removedThroughChatIdx
                else ->
                    null
            }
            // Fields read from current carry local-only state across refreshes, with defaults for
            // a new chat; server fields overwrite. Pinned is derived as sort > 0, and the last
            // field stores the server time as a string.
            ConversationEntity(
                it.chatId,
                it.name.ifBlank {
                    // A blank server name falls back to the stored title, then to a generated
                    // label.
                    current?.title ?: "Conversation ${it.chatId}"
                },
                current?.preview.orEmpty(),
                it.sort,
                it.lastTime * MILLIS_PER_SECOND,
                current?.draftText.orEmpty(),
                current?.draftMode ?: ComposerDraftMode.STANDARD.name,
                current?.draftTargetLocalId,
                current?.draftTargetMessageId,
                current?.draftTargetPreview,
                current?.recordingState ?: "IDLE",
                current?.recordingDraftId,
                current?.recordingElapsedMillis ?: 0,
                current?.draftUpdatedAt,
                current?.localActivityAt,
                current?.lastMessageLocalId,
                it.chatIdx,
                it.readChatIdx,
                it.otherReadIdx,
                it.unreadCount,
                current?.mentionCount ?: 0,
                current?.reactionCount ?: 0,
                remoteArchived || shouldPreserveLocalArchive,
                mutedFlag,
                it.sort > 0,
                if (remoteArchived) "REMOTE" else if (shouldPreserveLocalArchive) "LOCAL" else "NONE",
                if (remoteArchived) {
                    // A server-hidden chat takes REMOTE archive kind even if it was archived
                    // locally, with the current remote index as its archive point.
                    it.chatIdx
                } else if (shouldPreserveLocalArchive) {
                    // A kept local archive retains its original archive point, so later refreshes
                    // keep comparing against the same index.
                    current?.archiveAtChatIdx
                } else {
                    null
                },
                current?.markedUnread ?: false,
                pinOverride,
                muteOverride,
                removedThroughChatIdx,
                data.serverTime.toString(),
            )
        }
        // Rows whose ids are absent from the remote list are not touched by this upsert.
        conversationDao.upsert(entities)
        return RefreshResult.Updated(entities.size)
    }

    override suspend fun setPinned(chatId: Long, pinned: Boolean): ConversationActionResult {
        require(chatId > 0) { "chatId must be positive" }
        return actionCoordinator.setPinned(chatId, pinned)
    }

    override suspend fun setMuted(chatId: Long, muted: Boolean): ConversationActionResult {
        require(chatId > 0) { "chatId must be positive" }
        return actionCoordinator.setMuted(chatId, muted)
    }

    // Archiving is applied locally without the action coordinator.
    override suspend fun setArchived(chatId: Long, archived: Boolean): ConversationActionResult {
        require(chatId > 0) { "chatId must be positive" }
        val existing = conversationDao.conversation(chatId)
            ?: return ConversationActionResult.MissingConversation
        // Only a local archive can be undone here. Unarchiving a remotely archived or unarchived
        // chat reports MissingConversation and writes nothing.
        if (!archived && existing.archiveKind != "LOCAL") {
            return ConversationActionResult.MissingConversation
        }
        // The archive point is the current maxChatIdx, which refresh later compares against the
        // remote chatIdx to decide whether the local archive still holds.
        conversationDao.updateArchive(
            chatId = chatId,
            archived = archived,
            archiveKind = if (archived) "LOCAL" else "NONE",
            archiveAtChatIdx = if (archived) existing.maxChatIdx else null,
        )
        return ConversationActionResult.Applied
    }

    override suspend fun delete(chatId: Long): ConversationActionResult {
        require(chatId > 0) { "chatId must be positive" }
        return actionCoordinator.delete(chatId)
    }

    // Plain text is saved as a standard-mode draft with no reply or edit target.
    override suspend fun saveDraft(chatId: Long, text: String) {
        saveComposerDraft(chatId, ComposerDraft(text = text))
    }

    override suspend fun saveComposerDraft(chatId: Long, draft: ComposerDraft) {
        require(chatId > 0) { "chatId must be positive" }
        val updated = conversationDao.updateComposerDraft(
            chatId = chatId,
            text = draft.text,
            mode = draft.mode.name,
            targetLocalId = draft.targetLocalId,
            targetMessageId = draft.targetMessageId,
            targetPreview = draft.targetPreview,
            updatedAt = clock.now().takeUnless {
                // An empty standard draft gets a null update time, so it carries no draft
                // timestamp; any other mode or non-blank text is stamped with clock.now().
                draft.text.isBlank() && draft.mode == ComposerDraftMode.STANDARD
            },
        )
        // Zero rows is accepted silently, as when the conversation is not stored yet; more than
        // one row throws.
        check(updated in 0..1) { "Composer draft update touched multiple conversations" }
    }

    override suspend fun saveRecordingDraft(chatId: Long, draft: ComposerRecordingDraft?) {
        require(chatId > 0) { "chatId must be positive" }
        // A null draft clears the recording, the same as an idle one.
        val recording = draft ?: ComposerRecordingDraft()
        // The state enum is stored by name, matching the "IDLE" default refresh uses for new rows.
        val updated = conversationDao.updateRecordingDraft(
            chatId = chatId,
            state = recording.state.name,
            recordingDraftId = recording.recordingDraftId,
            elapsedMillis = recording.elapsedMillis,
        )
        // As with composer drafts, a missing row is ignored and a multi-row update throws.
        check(updated in 0..1) { "Recording draft update touched multiple conversations" }
    }

    private companion object {
        /**
         * Converts the server's second-based times, including serverTime and lastTime, to
         * milliseconds.
         */
        const val MILLIS_PER_SECOND = 1_000L
    }
}
