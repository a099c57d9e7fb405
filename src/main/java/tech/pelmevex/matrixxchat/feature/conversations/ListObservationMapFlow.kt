/*
 * Maps each status from the source into an observation for the held filter context. Nothing runs
 * until collect is called, and each collect call starts a new collection of the source through a
 * fresh ListObservationMapCollector.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tech.pelmevex.matrixxchat.core.data.ConversationListStatus

internal class ListObservationMapFlow(
    private val source: Flow<ConversationListStatus>,
    private val selected: ConversationsViewModel.SelectedFilterContext
) : Flow<ConversationsViewModel.ConversationListObservation> {
    override suspend fun collect(collector: FlowCollector<ConversationsViewModel.ConversationListObservation>) {
        // The source's completion and errors reach the caller unchanged.
        source.collect(ListObservationMapCollector(collector, selected))
    }
}
