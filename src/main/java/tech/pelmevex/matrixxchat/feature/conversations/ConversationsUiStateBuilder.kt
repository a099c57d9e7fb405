/*
 * Combines the selected filter, its latest list observation, the refresh flag, the row-interaction
 * state and the current notice into one ConversationsUiState.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import tech.pelmevex.matrixxchat.feature.conversations.ConversationsViewModel.ConversationListObservation
import tech.pelmevex.matrixxchat.feature.conversations.ConversationsViewModel.RowInteractionState
import tech.pelmevex.matrixxchat.feature.conversations.ConversationsViewModel.SelectedFilterContext

private fun buildConversationsUiState(
    selected: SelectedFilterContext,
    observed: ConversationListObservation,
    isRefreshing: Boolean,
    interaction: RowInteractionState,
    currentNotice: ConversationNotice?,
): ConversationsUiState {
    // An observation left over from a previous filter is replaced by the pending one.
    val observation = observed.takeIf { it.matches(selected) } ?: selected.pendingObservation()
    // The search query always comes from the selected filter. Search state and list status come
    // from the observation. So when a stale observation is replaced, both fields show the pending
    // values instead of the previous filter's results. Interaction fields are copied through
    // unchanged.
    return ConversationsUiState(
        filter = selected.filter,
        searchQuery = selected.context.searchQuery,
        searchState = observation.searchState,
        listStatus = observation.status,
        refreshing = isRefreshing,
        actionChatIds = interaction.activeActions,
        selectedChatIds = interaction.selected,
        revealedActionChatId = interaction.revealedActionChatId,
        filterAnchorConversationId = interaction.filterAnchorConversationId,
        filterViewportCommand = interaction.filterViewportCommand,
        notice = currentNotice,
    )
}
