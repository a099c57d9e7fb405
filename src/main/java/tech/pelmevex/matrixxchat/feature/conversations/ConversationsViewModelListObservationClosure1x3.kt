/*
 * Turns a failure into a fallback observation for the held filter context. When invoked with a
 * collector and a Throwable, it emits one observation with a default ConversationListStatus and
 * does not rethrow. With a blank search query only the status is set. Otherwise the observation
 * also carries a search error tied to the current query and generation.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import kotlinx.coroutines.flow.FlowCollector
import tech.pelmevex.matrixxchat.core.data.ConversationListStatus

internal class ConversationsViewModelListObservationClosure1x3(
    private val selected: ConversationsViewModel.SelectedFilterContext
) : suspend (FlowCollector<ConversationsViewModel.ConversationListObservation>, Throwable) -> Unit {
    override suspend fun invoke(
        collector: FlowCollector<ConversationsViewModel.ConversationListObservation>,
        error: Throwable
    ) {
        collector.emit(
            if (selected.context.searchQuery.isBlank()) {
                selected.observationFor(ConversationListStatus())
            } else {
                selected.observationFor(
                    status = ConversationListStatus(),
                    searchState = ConversationSearchState.Error(
                        query = selected.context.searchQuery,
                        requestGeneration = selected.context.searchGeneration,
                        reason = error.javaClass.simpleName.ifBlank { "search_unavailable" }
                    )
                )
            }
        )
    }
}
