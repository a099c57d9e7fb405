/*
 * Merges the current chat id, the timeline and undo state (each tagged with a chat id), the
 * composer state and the interaction state into one ChatContent snapshot. Tagged inputs from
 * another chat are dropped, so a timeline or undo left over from a previous chat is not shown in
 * the new one. Composer fields pass through unchanged, and the message selection is trimmed to
 * what the chosen timeline holds.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.MessageTimeline
import tech.pelmevex.matrixxchat.feature.chat.ChatViewModel.ChatContent
import tech.pelmevex.matrixxchat.feature.chat.ChatViewModel.ComposerState
import tech.pelmevex.matrixxchat.feature.chat.ChatViewModel.InteractionState
import tech.pelmevex.matrixxchat.feature.chat.ChatViewModel.ScopedMessageUndoState
import tech.pelmevex.matrixxchat.feature.chat.ChatViewModel.ScopedTimeline

internal class ChatViewModelChatContentClosure : suspend (
    Long?,
    ScopedTimeline,
    ComposerState,
    InteractionState,
    ScopedMessageUndoState
) -> ChatContent {
    override suspend fun invoke(
        value: Long?,
        value2: ScopedTimeline,
        value3: ComposerState,
        value4: InteractionState,
        value5: ScopedMessageUndoState
    ): ChatContent {
        val currentChatId = value
        val scopedTimeline = value2
        val composerState = value3
        val interactionState = value4
        val scopedUndo = value5
        // Timeline and undo state only count when they belong to the current chat
        val scopedTimelineValue = scopedTimeline.takeIf { it.chatId == currentChatId }?.timeline
            ?: MessageTimeline()
        // A mismatched chat id leaves this null, so pendingUndo and undoFeedback both come out
        // null.
        val currentUndo = scopedUndo.takeIf { it.chatId == currentChatId }
        // Local ids go into a hash set so each selection check below is a constant-time lookup.
        val visibleMessageIds = scopedTimelineValue.messages
            .mapTo(HashSet()) { it.localId }
        // Selected ids missing from the timeline are dropped and the remaining order is kept; a
        // selection {a, b} over a timeline holding only b gives {b}.
        return ChatContent(
            chatId = currentChatId,
            timeline = scopedTimelineValue,
            draft = composerState.draft,
            inputSurface = composerState.inputSurface,
            recordingDraft = composerState.recordingDraft,
            recordingCancelProgress = composerState.recordingCancelProgress,
            selectedMessageLocalIds = interactionState.selectedMessageLocalIds
                .filterTo(LinkedHashSet()) { it in visibleMessageIds },
            slowMode = interactionState.slowMode,
            forwardSheet = interactionState.forwardSheet,
            mediaViewer = interactionState.mediaViewer,
            pendingUndo = currentUndo?.pending,
            undoFeedback = currentUndo?.feedback
        )
    }
}
