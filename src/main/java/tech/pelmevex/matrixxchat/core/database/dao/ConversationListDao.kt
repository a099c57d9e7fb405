/*
 * Reads and writes the conversation list table and a table of staged list actions used for
 * optimistic pin, mute and delete changes. pagingSource and observeVisibleCount use the same
 * visibility filter, and observeShareDestinations uses the same ordering. Each stage call stores
 * the values to restore under a key built from the chat and the kind, then writes the new local
 * override right away. markActionSending, completeAction and rollbackAction all take an operation
 * id. When that id no longer matches, they change nothing, so only the latest staging for a key
 * can finish or undo it.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RewriteQueriesToDropUnusedColumns
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.database.entity.ConversationListActionEntity

@Dao
abstract class ConversationListDao {
    /**
     * Visible rows match the archived flag and have unread messages when unreadOnly is set. Their
     * name must contain the trimmed search text, and a blank query matches every row. They must
     * not be pending deletion, and activity_sort must be above removed_through_chat_idx. Percent,
     * underscore and backslash in the search text act as LIKE syntax unless the caller escapes
     * them with a backslash. Room narrows the SELECT * to the columns ConversationEntity reads.
     */
    @RewriteQueriesToDropUnusedColumns
    @Query("""
        SELECT * FROM conversation_list
        WHERE archived = :archivedOnly AND (NOT :unreadOnly OR unread_count > 0)
          AND (NULLIF(TRIM(:searchQuery), '') IS NULL OR name LIKE '%' || TRIM(:searchQuery) || '%' ESCAPE '\')
          AND removed_through_chat_idx < activity_sort AND pending_delete = 0
        ORDER BY pin_sort IS NULL, pin_sort,
        CASE WHEN :raiseLocalActivity AND local_activity_sort > MAX(activity_sort, draft_sort) THEN local_activity_sort
            WHEN :raiseDraftActivity AND draft_sort > activity_sort THEN draft_sort
            ELSE activity_sort END DESC, chat_id DESC
    """)
    /**
     * Pinned rows come first in ascending pin_sort, then the rest by effective activity, newest
     * first, with chat_id breaking ties. Example: with activity 100, draft 150 and local 200, both
     * raise flags give 200, only raiseDraftActivity gives 150, and neither gives 100.
     */
    abstract fun pagingSource(
        archivedOnly: Boolean,
        unreadOnly: Boolean,
        searchQuery: String,
        raiseDraftActivity: Boolean,
        raiseLocalActivity: Boolean
    ): PagingSource<Int, ConversationEntity>

    /**
     * The WHERE clause copies pagingSource's filter, so this count matches the paged rows only
     * while both are edited together.
     */
    @Query("""
        SELECT COUNT(*) FROM conversation_list
        WHERE archived = :archivedOnly AND (NOT :unreadOnly OR unread_count > 0)
          AND (NULLIF(TRIM(:searchQuery), '') IS NULL OR name LIKE '%' || TRIM(:searchQuery) || '%' ESCAPE '\')
          AND removed_through_chat_idx < activity_sort AND pending_delete = 0
    """)
    abstract fun observeVisibleCount(archivedOnly: Boolean, unreadOnly: Boolean, searchQuery: String): Flow<Int>

    /**
     * Uses pagingSource's order with both raise flags on. It skips the source chat and archived
     * chats, ignores unread and search filters, and returns at most limit rows.
     */
    @Query("""
        SELECT * FROM conversation_list
        WHERE chat_id != :sourceChatId AND archived = 0 AND pending_delete = 0
          AND removed_through_chat_idx < activity_sort
        ORDER BY pin_sort IS NULL, pin_sort,
        CASE WHEN local_activity_sort > MAX(activity_sort, draft_sort) THEN local_activity_sort
            WHEN draft_sort > activity_sort THEN draft_sort
            ELSE activity_sort END DESC, chat_id DESC
        LIMIT :limit
    """)
    abstract fun observeShareDestinations(sourceChatId: Long, limit: Int): Flow<List<ConversationEntity>>

    /**
     * Inserts new rows and updates rows whose primary key already exists.
     */
    @Upsert abstract suspend fun upsert(items: List<ConversationEntity>)
    @Upsert abstract suspend fun upsert(item: ConversationEntity)
    @Query("SELECT COUNT(*) FROM conversation_list") abstract suspend fun count(): Int
    /**
     * Ids without a row are simply absent, and without ORDER BY the result follows no guaranteed
     * order.
     */
    @Query("SELECT * FROM conversation_list WHERE chat_id IN (:chatIds)") abstract suspend fun byIds(chatIds: List<Long>): List<ConversationEntity>
    /**
     * Emits null while no row exists for the chat.
     */
    @Query("SELECT * FROM conversation_list WHERE chat_id = :chatId") abstract fun observeConversation(chatId: Long): Flow<ConversationEntity?>
    @Query("SELECT * FROM conversation_list WHERE chat_id = :chatId") abstract suspend fun conversation(chatId: Long): ConversationEntity?

    @Query("SELECT * FROM conversation_list_action WHERE action_key = :actionKey")
    abstract suspend fun action(actionKey: String): ConversationListActionEntity?

    @Upsert
    protected abstract suspend fun upsertAction(action: ConversationListActionEntity)

    /**
     * A null sort clears the pin override; only stagePin and rollbackAction call this.
     */
    @Query("UPDATE conversation_list SET pin_override_sort = :sort WHERE chat_id = :chatId")
    protected abstract suspend fun updatePinOverride(chatId: Long, sort: Long?)

    /**
     * A null value clears the mute override; only stageMute and rollbackAction call this.
     */
    @Query("UPDATE conversation_list SET mute_override = :muted WHERE chat_id = :chatId")
    protected abstract suspend fun updateMuteOverride(chatId: Long, muted: Boolean?)

    /**
     * Written by stageDelete and rollbackAction; list rows reappear only once activity_sort rises
     * above this index.
     */
    @Query("UPDATE conversation_list SET removed_through_chat_idx = :chatIdx WHERE chat_id = :chatId")
    protected abstract suspend fun updateRemovedThrough(chatId: Long, chatIdx: Long?)

    /**
     * Claims a staged action: it returns 1 only when the key still belongs to this operation and
     * is not already SENDING. A repeated claim or a restaged key returns 0. Any earlier failure
     * reason is cleared.
     */
    @Query(
        "UPDATE conversation_list_action " +
        "SET sync_status = 'SENDING', failure_reason = NULL, updated_at = :updatedAt " +
        "WHERE action_key = :actionKey AND operation_id = :operationId AND sync_status != 'SENDING'"
    )
    abstract suspend fun markActionSending(actionKey: String, operationId: String, updatedAt: Long): Int

    /**
     * Returns every staged action whatever its sync status.
     */
    @Query("SELECT * FROM conversation_list_action")
    abstract suspend fun pendingActions(): List<ConversationListActionEntity>

    /**
     * Returns the subset of chatIds whose rows are marked pending_delete.
     */
    @Query("SELECT chat_id AS chatId FROM conversation_list WHERE pending_delete = 1 AND chat_id IN (:chatIds)")
    abstract suspend fun pendingDeleteChatIds(chatIds: List<Long>): List<Long>

    /**
     * Overwrites every composer field at once, so null arguments clear the target fields; returns
     * 0 when no row exists for chatId.
     */
    @Query(
        "UPDATE conversation_list SET composer_text = :text, composer_mode = :mode, composer_target_local_id = :targetLocalId, composer_target_message_id = :targetMessageId, composer_target_preview = :targetPreview, composer_updated_at = :updatedAt WHERE chat_id = :chatId"
    )
    abstract suspend fun updateComposerDraft(
        chatId: Long,
        text: String,
        mode: String,
        targetLocalId: String?,
        targetMessageId: Long?,
        targetPreview: String?,
        updatedAt: Long?
    ): Int

    /**
     * When state is 'none' the draft id and timestamp are cleared whatever is passed; otherwise
     * elapsedMillis goes into recording_updated_at.
     */
    @Query(
        """
        UPDATE conversation_list
        SET recording_state = :state, recording_draft_id = CASE WHEN :state = 'none' THEN NULL ELSE :recordingDraftId END, recording_updated_at = CASE WHEN :state = 'none' THEN NULL ELSE :elapsedMillis END
        WHERE chat_id = :chatId
        """
    )
    abstract suspend fun updateRecordingDraft(chatId: Long, state: String, recordingDraftId: String?, elapsedMillis: Long): Int

    /**
     * Skips rows that have an active recording state but no draft id.
     */
    @Query("SELECT recording_draft_id FROM conversation_list WHERE recording_state != 'none' AND recording_draft_id IS NOT NULL")
    abstract suspend fun recordingDraftIds(): List<String>

    /**
     * Sets the archive flag, kind and index together; only archived is used by the list filters
     * above.
     */
    @Query("UPDATE conversation_list SET archived=:archived, archive_kind=:archiveKind, archive_at_chat_idx=:archiveAtChatIdx WHERE chat_id=:chatId")
    abstract suspend fun updateArchive(chatId: Long, archived: Boolean, archiveKind: String, archiveAtChatIdx: Long?)

    /**
     * Stages first so the old override is captured before updatePinOverride changes it; null means
     * no row exists for chatId and nothing is written.
     */
    suspend fun stagePin(chatId: Long, desiredSort: Long, operationId: String, now: Long): ConversationListActionEntity? {
        val staged = stageAction(chatId, "SET_PINNED", desiredSort, operationId, now) ?: return null
        updatePinOverride(chatId, desiredSort)
        return staged
    }

    suspend fun stageMute(chatId: Long, desiredMuted: Boolean, operationId: String, now: Long): ConversationListActionEntity? {
        // Mute is kept in desiredValue as 1 for muted and 0 for unmuted.
        val desired = if (desiredMuted) 1L else 0L
        val staged = stageAction(chatId, "SET_MUTED", desired, operationId, now) ?: return null
        updateMuteOverride(chatId, desiredMuted)
        return staged
    }

    /**
     * Hides the chat through its current maxChatIdx. Example: maxChatIdx 120 sets
     * removed_through_chat_idx to 120, and the row shows again only once activity_sort exceeds
     * 120.
     */
    suspend fun stageDelete(chatId: Long, operationId: String, now: Long): ConversationListActionEntity? {
        val current = conversation(chatId) ?: return null
        val staged = stageAction(chatId, "DELETE", current.maxChatIdx, operationId, now) ?: return null
        updateRemovedThrough(chatId, current.maxChatIdx)
        return staged
    }

    @Query("DELETE FROM conversation_list_action WHERE action_key = :actionKey AND operation_id = :operationId")
    protected abstract suspend fun deleteAction(actionKey: String, operationId: String): Int

    /**
     * True only when exactly one row with this key and operation id was removed; false if the key
     * was restaged under another operation or already finished.
     */
    suspend fun completeAction(actionKey: String, operationId: String): Boolean =
        deleteAction(actionKey, operationId) == 1

    /**
     * Restores the override recorded at staging time for this action's kind, then removes the
     * action.
     */
    suspend fun rollbackAction(actionKey: String, operationId: String): Boolean {
        val action = action(actionKey) ?: return false
        // A newer staging owns this key, so its override and action row are left alone.
        if (action.operationId != operationId) return false
        // An unknown kind throws before anything is restored or deleted, so the action stays
        // stored.
        when (action.kind) {
            "SET_PINNED" ->
                updatePinOverride(action.chatId, action.previousPinOverrideSort)
            "SET_MUTED" ->
                updateMuteOverride(action.chatId, action.previousMuteOverride)
            "DELETE" ->
                updateRemovedThrough(action.chatId, action.previousRemovedThroughChatIdx)
            else -> error("Unknown conversation action kind")
        }
        // Can return false if the row vanished after the read above, even though the override was
        // already restored.
        return deleteAction(actionKey, operationId) == 1
    }

    /**
     * Keeps one action per chat and kind. Restaging replaces the operation id and desired value
     * but keeps the first staging's previous values and createdAt. Example: with no pin override,
     * stage pin 5 as op1, then pin 7 as op2. previousPinOverrideSort stays null, so rolling back
     * op2 clears the pin, and op1 can no longer complete or roll back.
     */
    private suspend fun stageAction(
        chatId: Long,
        kind: String,
        desiredValue: Long,
        operationId: String,
        now: Long
    ): ConversationListActionEntity? {
        // Returns null without writing when the chat has no row; all three previous values are
        // captured whatever the kind.
        val current = conversation(chatId) ?: return null
        val key = ConversationListActionEntity.actionKey(chatId, kind)
        val existing = action(key)
        // An already staged action keeps the original values to roll back to
        val staged = ConversationListActionEntity(
            actionKey = key,
            operationId = operationId,
            chatId = chatId,
            kind = kind,
            desiredValue = desiredValue,
            previousPinOverrideSort = if (existing != null) existing.previousPinOverrideSort else current.pinOverrideSort,
            previousMuteOverride = if (existing != null) existing.previousMuteOverride else current.muteOverride,
            previousRemovedThroughChatIdx = if (existing != null) existing.previousRemovedThroughChatIdx else current.removedThroughChatIdx,
            state = "QUEUED",
            0,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now
        )
        // Replacing the row under the same key is what makes the older operation id stop matching.
        upsertAction(staged)
        return staged
    }
}
