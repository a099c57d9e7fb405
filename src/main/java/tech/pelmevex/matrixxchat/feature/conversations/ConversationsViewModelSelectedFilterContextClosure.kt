/*
 * Pairs the chosen filter with its stored context to produce a SelectedFilterContext.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import tech.pelmevex.matrixxchat.core.data.ConversationListFilter

internal class ConversationsViewModelSelectedFilterContextClosure :
    suspend (ConversationListFilter, Map<ConversationListFilter, ConversationsViewModel.ConversationFilterContext>) -> ConversationsViewModel.SelectedFilterContext {
    override suspend fun invoke(
        filter: ConversationListFilter,
        contexts: Map<ConversationListFilter, ConversationsViewModel.ConversationFilterContext>,
    ): ConversationsViewModel.SelectedFilterContext =
        ConversationsViewModel.SelectedFilterContext(
            filter = filter,
            context = contexts.getValue(filter),
        )
}
