/*
 * Feeds a collector the repository's list-status stream for the selected filter. A pending
 * observation goes first, so the list has a loading state before any result arrives. Each later
 * observation is tagged with the oldest-timestamp marker.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import tech.pelmevex.matrixxchat.feature.conversations.ConversationsViewModel.ConversationListObservation
import tech.pelmevex.matrixxchat.feature.conversations.ConversationsViewModel.SelectedFilterContext

private suspend fun ConversationsViewModel.observeSelected(
    collector: FlowCollector<ConversationListObservation>,
    selected: SelectedFilterContext,
) {
    collector.emitAll(
        repository.observeListStatus(query = selected.asQuery())
            .map { observation -> observation.withOldestTimestampMarker(selected) }
            .onStart { emit(selected.pendingObservation()) }
            .catch { error ->
                emit(
                    selected.pendingObservation().copy(
                        hasLoaded = true,
                        error = error.message ?: "Local conversation projection failed",
                    )
                )
            }
    )
}
