/*
 * Builds one ChatUiState from chat content plus the loading, sending, notice and viewport-command
 * values. Most fields are copied straight across. The message list is converted first, and the
 * converted list is then reused for the composer context lookup.
 */
package tech.pelmevex.matrixxchat.feature.chat

internal class ChatViewModelUiStateClosure :
    suspend (ChatViewModel.ChatContent, Boolean, Boolean, ChatNotice?, ChatViewportCommand?) -> ChatUiState {
    override suspend fun invoke(
        content: ChatViewModel.ChatContent,
        isLoadingHistory: Boolean,
        isSending: Boolean,
        currentNotice: ChatNotice?,
        currentViewportCommand: ChatViewportCommand?,
    ): ChatUiState {
        // Messages whose conversion returns null are dropped. A draft whose target is among the
        // dropped ones finds no match, so its context keeps MESSAGE kind without album details.
        val messageUiModels = content.timeline.messages.mapNotNull { message -> message.asUiModelOrNull() }
        return ChatUiState(
            chatId = content.chatId,
            messages = messageUiModels,
            historyWindow = content.timeline.window,
            historyGaps = content.timeline.gaps,
            draftText = content.draft.text,
            composerContext = content.draft.asUiContextOrNull(messageUiModels),
            inputSurface = content.inputSurface,
            recordingDraft = content.recordingDraft,
            recordingCancelProgress = content.recordingCancelProgress,
            selectedMessageLocalIds = content.selectedMessageLocalIds,
            slowMode = content.slowMode,
            forwardSheet = content.forwardSheet,
            mediaViewer = content.mediaViewer,
            loadingHistory = isLoadingHistory,
            sending = isSending,
            notice = currentNotice,
            viewportCommand = currentViewportCommand,
            pendingMessageUndo = content.pendingMessageUndo,
            messageUndoFeedback = content.messageUndoFeedback,
        )
    }
}
