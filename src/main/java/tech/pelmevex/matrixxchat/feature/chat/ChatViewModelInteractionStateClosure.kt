/*
 * Builds an InteractionState from the selected message local ids, the optional slow mode state,
 * the forward sheet state and the optional media viewer state, passing each value through
 * unchanged, nulls included.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.feature.chat.ChatViewModel.InteractionState

internal class ChatViewModelInteractionStateClosure : suspend (
    Set<String>,
    SlowModeUiState?,
    ForwardSheetState,
    MediaViewerUiState?
) -> InteractionState {
    override suspend fun invoke(
        value: Set<String>,
        value2: SlowModeUiState?,
        value3: ForwardSheetState,
        value4: MediaViewerUiState?
    ): InteractionState {
        return InteractionState(
            selectedMessageLocalIds = value,
            slowMode = value2,
            forwardSheet = value3,
            mediaViewer = value4
        )
    }
}
