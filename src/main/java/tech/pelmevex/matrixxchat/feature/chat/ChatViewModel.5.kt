package tech.pelmevex.matrixxchat.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.core.data.ConversationRepository
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingInterruption
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState

class ChatViewModel : ViewModel() {
    private val conversationRepository: ConversationRepository
    private var forwardDestinationsJob: Job? = null
    private var preparingVoiceDraftId: String? = null
    private val activeChatId: MutableStateFlow<Long?>
    private val notice: MutableStateFlow<ChatNotice?>
    private val inputSurface: MutableStateFlow<ComposerInputSurface>
    private val recordingDraft: MutableStateFlow<ComposerRecordingDraft>
    private val selectedMessageLocalIds: MutableStateFlow<Set<String>>
    private val forwardSheet: MutableStateFlow<ForwardSheetState>
    val uiState: StateFlow<ChatUiState>

    fun interruptRecording(reason: VoiceRecordingInterruption) {
        val chatId = activeChatId.value ?: return
        val current = recordingDraft.value
        val draftId = current.recordingDraftId ?: return
        // A draft whose recorder is still being prepared is left alone.
        if (preparingVoiceDraftId == draftId) return
        val paused = ComposerRecordingStateMachine.pauseForInterruption(current).draft
        // If pausing changed nothing, the draft was not in a pausable state, so no transition is
        // applied and the recorder is not called.
        if (paused == current) return
        applyRecordingTransition(chatId, ComposerRecordingTransition(paused))
        viewModelScope.launch {
            when (val result = performRecorderOperation { interruptRecordingResult(draftId) }) {
                is VoiceRecordingOperationResult.Applied -> {
                    // Elapsed time is written back only if the chat and draft are unchanged, so a
                    // late result cannot overwrite a newer recording.
                    updateRecorderElapsedIfCurrent(
                        chatId = chatId,
                        draftId = draftId,
                        elapsedMillis = result.snapshot.elapsedMillis,
                    )
                    // Only report the interruption while the same chat is still open.
                    if (activeChatId.value == chatId) {
                        notice.value = ChatNotice.RecordingInterrupted(reason)
                    }
                }
                is VoiceRecordingOperationResult.Rejected -> if (
                    replaceRecordingIfCurrent(chatId, draftId, ComposerRecordingDraft())
                ) {
                    showRecordingFailureIfCurrent(chatId, result.failure, expectedDraftId = draftId)
                }
            }
        }
    }

    fun toggleMessageSelection(messageLocalId: String) {
        if (messageLocalId.isBlank()) return
        val messages = uiState.value.messages
        if (messages.none { it.localId == messageLocalId }) return
        val visibleMessageIds = messages.mapTo(hashSetOf()) { it.localId }
        // Ids of messages no longer in the visible list are dropped first, so stale selections
        // neither count toward the limit nor survive a toggle.
        val selected = selectedMessageLocalIds.value.filterTo(linkedSetOf()) { it in visibleMessageIds }
        if (selected != selectedMessageLocalIds.value) selectedMessageLocalIds.value = selected
        if (messageLocalId in selected) {
            selectedMessageLocalIds.value = selected - messageLocalId
            // Deselecting brings the count back under the limit, so a limit notice is removed.
            if (notice.value is ChatNotice.SelectionLimitReached) notice.value = null
            return
        }

        // The policy is asked about the size the selection would reach, so the limit is checked
        // before the new id is added.
        val evaluation = MessageSelectionPolicy.evaluate(selected.size + 1)
        if (!evaluation.accepted) {
            notice.value = ChatNotice.SelectionLimitReached()
            return
        }
        // Selecting messages closes the composer input and pauses any running recording.
        inputSurface.value = ComposerInputSurface.NONE
        val pausedRecording = ComposerRecordingStateMachine.pauseForInterruption(recordingDraft.value)
        activeChatId.value?.let { chatId -> applyRecordingTransition(chatId, pausedRecording) }
        // The recorder is only told to pause when the state machine actually reached PAUSED and
        // the draft is not still being prepared.
        val pausedDraftId = pausedRecording.draft.recordingDraftId
            ?.takeIf {
                pausedRecording.draft.state == ComposerRecordingState.PAUSED && preparingVoiceDraftId != it
            }
        // The chat id is captured now so the async result is matched against the chat that was
        // open when the pause was requested.
        val pausedChatId = activeChatId.value
        pausedDraftId?.let {
            viewModelScope.launch {
                val result = performRecorderOperation { toggleMessageSelectionResult(it) }
                // A rejected pause resets the draft only if that same draft is still current, and
                // the failure is shown only after that reset succeeds.
                if (
                    result is VoiceRecordingOperationResult.Rejected &&
                    pausedChatId != null &&
                    replaceRecordingIfCurrent(pausedChatId, it, ComposerRecordingDraft())
                ) {
                    showRecordingFailureIfCurrent(pausedChatId, result.failure, expectedDraftId = it)
                }
            }
        }
        selectedMessageLocalIds.value = selected + messageLocalId
        // A successful selection means the limit was not hit, so an older limit notice is stale.
        if (notice.value is ChatNotice.SelectionLimitReached) notice.value = null
    }

    fun clearMessageSelection() {
        selectedMessageLocalIds.value = emptySet()
        // Notices tied to the selection are cleared with it; other notices stay intact.
        if (
            notice.value is ChatNotice.SelectionLimitReached ||
            notice.value is ChatNotice.SelectionActionUnavailable ||
            notice.value is ChatNotice.ForwardUnavailable ||
            notice.value == ChatNotice.LocalSendCancellationUnavailable ||
            notice.value == ChatNotice.MessageUndoInProgress ||
            notice.value == ChatNotice.MessageUndoExpired
        ) {
            notice.value = null
        }
    }

    fun requestSelectionAction(action: MessageSelectionAction) {
        val state = uiState.value
        // With nothing selected, no action runs even if it is reported as enabled.
        if (state.selectedMessageCount == 0) return
        if (!state.selectionActions.isEnabled(action)) return
        when (action) {
            MessageSelectionAction.CANCEL_SEND -> cancelSelectedLocalSend(state)
            MessageSelectionAction.FORWARD -> {
                val sourceChatId = state.chatId ?: return
                // Ids are taken in message-list order rather than set order, so forwarded messages
                // keep their display order.
                val selectedOrder = state.messages
                    .filter { it.localId in state.selectedMessageLocalIds }
                    .map { it.localId }
                // Opening the forward sheet dismisses the composer input.
                inputSurface.value = ComposerInputSurface.NONE
                forwardSheet.value = ForwardSheetState(
                    visible = true,
                    sourceChatId = state.chatId,
                    selectedMessageLocalIds = selectedOrder,
                )
                notice.value = null
                // Any earlier destinations collection is cancelled so only one job feeds the
                // sheet.
                forwardDestinationsJob?.cancel()
                forwardDestinationsJob = viewModelScope.launch {
                    // collectLatest drops work for an outdated destination list when a newer one
                    // arrives.
                    conversationRepository.observeShareDestinations(sourceChatId).collectLatest(
                        shareDestinationsCollector(sourceChatId),
                    )
                }
            }
            MessageSelectionAction.COPY -> Unit
            MessageSelectionAction.DELETE -> {
                // Deletion is reported as unavailable.
                notice.value = ChatNotice.SelectionActionUnavailable(action)
            }
        }
    }

}
