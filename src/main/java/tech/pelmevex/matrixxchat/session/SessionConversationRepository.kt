/*
 * Forwards conversation queries and commands to the repository of whichever account graph the
 * session manager holds, so callers never deal with account switching. Observing methods follow
 * the manager's activeResource with flatMapLatest and rebuild the inner flow, wrapped in
 * graph.observe, each time a graph is emitted, falling back to an empty or default value when none
 * is active. Suspend methods read currentResource once and run through graph.execute. With no
 * account, draft and resume calls return quietly, while refresh and the pin, mute, archive and
 * delete actions report SkippedUnauthenticated.
 */
package tech.pelmevex.matrixxchat.session

import androidx.paging.PagingData
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import tech.pelmevex.matrixxchat.core.data.ConversationActionResult
import tech.pelmevex.matrixxchat.core.data.ConversationListQuery
import tech.pelmevex.matrixxchat.core.data.ConversationListStatus
import tech.pelmevex.matrixxchat.core.data.ConversationRepository
import tech.pelmevex.matrixxchat.core.data.RefreshResult
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.Conversation
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager

@Singleton
class SessionConversationRepository @Inject constructor(
    private val sessionManager: AccountSessionManager<AccountGraph>,
) : ConversationRepository {
    /**
     * flatMapLatest cancels the previous account's paging flow as soon as a new graph arrives, so
     * pages from a signed-out account stop; a null graph yields a single empty PagingData.
     */
    override fun pagedConversations(query: ConversationListQuery): Flow<PagingData<Conversation>> =
        sessionManager.activeResource.flatMapLatest { graph ->
            graph?.observe { graph.conversationRepository.pagedConversations(query) }
                ?: flowOf(PagingData.empty())
        }

    /**
     * With no account this emits one null, which callers cannot tell apart from a conversation the
     * active account lacks.
     */
    override fun observeConversation(chatId: Long): Flow<Conversation?> =
        sessionManager.activeResource.flatMapLatest { graph ->
            graph?.observe { graph.conversationRepository.observeConversation(chatId) }
                ?: flowOf(null)
        }

    override fun observeShareDestinations(sourceChatId: Long, limit: Int): Flow<List<Conversation>> =
        sessionManager.activeResource.flatMapLatest { graph ->
            graph?.observe { graph.conversationRepository.observeShareDestinations(sourceChatId, limit) }
                ?: flowOf(emptyList())
        }

    /**
     * A default-constructed status stands in while no account is active.
     */
    override fun observeListStatus(query: ConversationListQuery): Flow<ConversationListStatus> =
        sessionManager.activeResource.flatMapLatest { graph ->
            graph?.observe { graph.conversationRepository.observeListStatus(query) }
                ?: flowOf(ConversationListStatus())
        }

    /**
     * Unlike refresh and the actions, a missing account here ends the call with no result or
     * signal.
     */
    override suspend fun resumePendingActions() {
        val graph = sessionManager.currentResource() ?: return
        graph.execute { graph.conversationRepository.resumePendingActions() }
    }

    override suspend fun refresh(): RefreshResult {
        val graph = sessionManager.currentResource() ?: return RefreshResult.SkippedUnauthenticated
        // Refresh runs through a dedicated closure class rather than a lambda, but still under the
        // same graph.execute wrapper.
        return graph.execute(SessionConversationRepositoryRefreshClosure2(graph))
    }

    /**
     * The four actions share executeAction, so each reports SkippedUnauthenticated the same way
     * when signed out.
     */
    override suspend fun setPinned(chatId: Long, pinned: Boolean): ConversationActionResult =
        executeAction { it.conversationRepository.setPinned(chatId, pinned) }

    override suspend fun setMuted(chatId: Long, muted: Boolean): ConversationActionResult =
        executeAction { it.conversationRepository.setMuted(chatId, muted) }

    override suspend fun setArchived(chatId: Long, archived: Boolean): ConversationActionResult =
        executeAction { it.conversationRepository.setArchived(chatId, archived) }

    override suspend fun delete(chatId: Long): ConversationActionResult =
        executeAction { it.conversationRepository.delete(chatId) }

    /**
     * Draft text is discarded without notice if no account is active.
     */
    override suspend fun saveDraft(chatId: Long, text: String) {
        val graph = sessionManager.currentResource() ?: return
        graph.execute { graph.conversationRepository.saveDraft(chatId, text) }
    }

    override suspend fun saveComposerDraft(chatId: Long, draft: ComposerDraft) {
        val graph = sessionManager.currentResource() ?: return
        graph.execute { graph.conversationRepository.saveComposerDraft(chatId, draft) }
    }

    override suspend fun saveRecordingDraft(chatId: Long, draft: ComposerRecordingDraft?) {
        val graph = sessionManager.currentResource() ?: return
        graph.execute { graph.conversationRepository.saveRecordingDraft(chatId, draft) }
    }

    // Runs the action on the active account, or reports that no account is signed in.
    internal suspend fun executeAction(
        block: suspend (AccountGraph) -> ConversationActionResult,
    ): ConversationActionResult {
        // The graph is read once, so the block finishes on this account even if another becomes
        // active meanwhile.
        val graph = sessionManager.currentResource()
            ?: return ConversationActionResult.SkippedUnauthenticated
        return graph.execute { block(graph) }
    }
}
