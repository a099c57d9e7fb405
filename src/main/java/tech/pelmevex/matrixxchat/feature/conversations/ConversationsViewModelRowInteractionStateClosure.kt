/*
 * Bundles five separately tracked row interaction values into one RowInteractionState. Each
 * argument is passed through unchanged.
 */
package tech.pelmevex.matrixxchat.feature.conversations

internal class ConversationsViewModelRowInteractionStateClosure :
    suspend (Set<Long>, Set<Long>, Long?, Long?, ConversationFilterViewportCommand?) -> ConversationsViewModel.RowInteractionState {
    override suspend fun invoke(
        activeActions: Set<Long>,
        selected: Set<Long>,
        revealedAction: Long?,
        filterAnchor: Long?,
        viewportCommand: ConversationFilterViewportCommand?,
    ): ConversationsViewModel.RowInteractionState =
        ConversationsViewModel.RowInteractionState(
            activeActions,
            selected,
            revealedAction,
            filterAnchor,
            viewportCommand,
        )
}
