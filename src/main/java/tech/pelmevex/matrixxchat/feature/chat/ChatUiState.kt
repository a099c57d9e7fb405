/*
 * Holds one chat screen's state as an immutable snapshot and computes its paging, selection and
 * recording flags afresh on each read. Selection actions depend on both the selected messages and
 * the pending undo, so changing either field changes them.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.MessageUndoFeedback
import tech.pelmevex.matrixxchat.core.data.PendingMessageUndo
import tech.pelmevex.matrixxchat.core.model.BoundaryState
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState
import tech.pelmevex.matrixxchat.core.model.HistoryGap
import tech.pelmevex.matrixxchat.core.model.HistoryWindow

/**
 * Every property has a default, so ChatUiState() is a valid state with no chat, no messages and
 * nothing selected.
 */
internal data class ChatUiState(
    val chatId: Long? = null,
    val messages: List<MessageUiModel> = emptyList(),
    val historyWindow: HistoryWindow? = null,
    val historyGaps: List<HistoryGap> = emptyList(),
    val draftText: String = "",
    val composerContext: ChatComposerContext? = null,
    val inputSurface: ComposerInputSurface = ComposerInputSurface.NONE,
    val recordingDraft: ComposerRecordingDraft = ComposerRecordingDraft(),
    val recordingCancelProgress: Float = 0f,
    val selectedMessageLocalIds: Set<String> = emptySet(),
    val slowMode: SlowModeUiState? = null,
    val forwardSheet: ForwardSheetState = ForwardSheetState(),
    val mediaViewer: MediaViewerUiState? = null,
    val loadingHistory: Boolean = false,
    val sending: Boolean = false,
    val notice: ChatNotice? = null,
    val viewportCommand: ChatViewportCommand? = null,
    val pendingMessageUndo: PendingMessageUndo? = null,
    val messageUndoFeedback: MessageUndoFeedback? = null,
) {
    /**
     * True only when the window knows an oldest index and the server's older boundary is not
     * COMPLETE; a null window gives false.
     */
    val canLoadOlder: Boolean
        get() = historyWindow?.oldestChatIdx != null && historyWindow.serverOlder != BoundaryState.COMPLETE

    /**
     * Same rule as canLoadOlder for the newer edge, using newestChatIdx and serverNewer.
     */
    val canLoadNewer: Boolean
        get() = historyWindow?.newestChatIdx != null && historyWindow.serverNewer != BoundaryState.COMPLETE

    /**
     * Counts ids rather than matched messages, so an id whose message is not in the list still
     * counts.
     */
    val selectedMessageCount: Int
        get() = selectedMessageLocalIds.size

    /**
     * Only selected ids found in messages reach the policy; ids with no matching message are
     * dropped.
     */
    val selectionActions: MessageSelectionActions
        get() = MessageSelectionActionPolicy
            .resolve(messages.filter { it.localId in selectedMessageLocalIds })
            .let { actions ->
                if (pendingMessageUndo == null) {
                    // With no pending undo, the policy's result passes through unchanged.
                    actions
                } else {
                    // Deleting is blocked while an undo is still pending
                    actions.copy(
                        deleteEnabled = false,
                    )
                }
            }

    /**
     * Any recording state other than IDLE counts as active.
     */
    val recordingActive: Boolean
        get() = recordingDraft.state != ComposerRecordingState.IDLE
}
