/*
 * Emits one value when invoked: it sends the collector it is given the pending observation built
 * from the held filter context.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationsViewModelListObservationClosure1x2(
    private val selected: ConversationsViewModel.SelectedFilterContext
) : suspend (FlowCollector<ConversationsViewModel.ConversationListObservation>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ConversationsViewModel.ConversationListObservation>) {
        // Suspends until the downstream collector has accepted the value.
        collector.emit(selected.pendingObservation())
    }
}
