/*
 * Given a collector and the selected filter context, it forwards each value of the repository's
 * paged conversation stream into the collector. That stream is built from the filter and its
 * search text.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import tech.pelmevex.matrixxchat.core.data.ConversationListQuery

// Switches to the paged conversations of the latest selected filter and search query
internal class ConversationsViewModelSpecialInlinedFlatMapLatestClosure(
    private val viewModel: ConversationsViewModel
) : suspend (FlowCollector<Any?>, ConversationsViewModel.SelectedFilterContext) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<Any?>,
        selected: ConversationsViewModel.SelectedFilterContext
    ) {
        // emitAll suspends until the repository flow completes, so the invocation stays active
        // while that stream produces. Cancelling the caller stops the forwarding.
        collector.emitAll(
            viewModel.repository.pagedConversations(
                ConversationListQuery(
                    filter = selected.filter,
                    searchQuery = selected.context.searchQuery
                )
            )
        )
    }
}
