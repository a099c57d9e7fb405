/*
 * Adapts a collector of list observations so it can take ConversationListStatus values. Each value
 * is converted with the held filter context before it is passed on.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import kotlinx.coroutines.flow.FlowCollector
import tech.pelmevex.matrixxchat.core.data.ConversationListStatus

internal class ListObservationMapCollector(
    private val downstream: FlowCollector<ConversationsViewModel.ConversationListObservation>,
    private val selected: ConversationsViewModel.SelectedFilterContext
) : FlowCollector<ConversationListStatus> {
    override suspend fun emit(value: ConversationListStatus) {
        // Each input status yields exactly one downstream emission, in arrival order.
        downstream.emit(selected.observationFor(value))
    }
}
