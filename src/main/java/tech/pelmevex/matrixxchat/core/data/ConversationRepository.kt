package tech.pelmevex.matrixxchat.core.data

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.Conversation

/**
 * Source of [Conversation] models and conversation actions.
 *
 * Refresh outcomes are reported as [RefreshResult].
 */
interface ConversationRepository {

    /**
     * The default query lists active conversations, 50 per page, with no search text.
     */
    fun pagedConversations(query: ConversationListQuery = ConversationListQuery()): Flow<PagingData<Conversation>>

    fun observeConversation(chatId: Long): Flow<Conversation?>

    /** Observes lightweight list state such as the remote snapshot boundary. */
    fun observeListStatus(query: ConversationListQuery = ConversationListQuery()): Flow<ConversationListStatus>

    /**
     * Outcomes are returned as RefreshResult values.
     */
    suspend fun refresh(): RefreshResult

    /**
     * Wraps plain text in a ComposerDraft and delegates to saveComposerDraft.
     */
    suspend fun saveDraft(chatId: Long, text: String) = saveComposerDraft(chatId, ComposerDraft(text))

    suspend fun saveComposerDraft(chatId: Long, draft: ComposerDraft)

    /**
     * A null draft is accepted by this signature.
     */
    suspend fun saveRecordingDraft(chatId: Long, draft: ComposerRecordingDraft?)

    /** Resumes queued local actions. */
    suspend fun resumePendingActions()

    /**
     * Pin, mute and archive each set an explicit target state rather than toggling.
     */
    suspend fun setPinned(chatId: Long, pinned: Boolean): ConversationActionResult

    suspend fun setMuted(chatId: Long, muted: Boolean): ConversationActionResult

    suspend fun setArchived(chatId: Long, archived: Boolean): ConversationActionResult

    /**
     * Observes conversations selectable as share destinations for content from [sourceChatId],
     * up to [limit] entries. The default implementation emits an empty list.
     */
    fun observeShareDestinations(sourceChatId: Long, limit: Int = 50): Flow<List<Conversation>> = flowOf(emptyList())

    /**
     * Deletion reports its outcome as ConversationActionResult.
     */
    suspend fun delete(chatId: Long): ConversationActionResult
}
