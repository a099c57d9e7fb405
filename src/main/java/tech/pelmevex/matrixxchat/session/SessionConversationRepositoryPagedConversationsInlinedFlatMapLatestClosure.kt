/*
 * Streams paged conversations for one fixed query from an optional account graph and forwards
 * every emitted paging snapshot into the given collector.
 */
package tech.pelmevex.matrixxchat.session

import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tech.pelmevex.matrixxchat.core.data.ConversationListQuery
import tech.pelmevex.matrixxchat.core.model.Conversation

class SessionConversationRepositoryPagedConversationsInlinedFlatMapLatestClosure(
    private val query: ConversationListQuery,
) : suspend (FlowCollector<PagingData<Conversation>>, AccountGraph?) -> Unit {
    // Without an active account graph an empty paging stream is emitted.
    override suspend fun invoke(collector: FlowCollector<PagingData<Conversation>>, graph: AccountGraph?) {
        val flow = graph?.observe { graph.conversationRepository.pagedConversations(query) }
            ?: flowOf(PagingData.empty<Conversation>())
        // emitAll suspends until the chosen flow completes, so the collector keeps receiving pages
        // for as long as that flow runs.
        collector.emitAll(flow)
    }
}
