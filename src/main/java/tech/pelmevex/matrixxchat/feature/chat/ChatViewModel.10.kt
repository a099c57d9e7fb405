package tech.pelmevex.matrixxchat.feature.chat

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.pelmevex.matrixxchat.core.data.VoiceRecorderEvent
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFinishResult
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState
import tech.pelmevex.matrixxchat.core.model.MessageRenderer

class ChatViewModel : ViewModel() {
    private val activeChatId = MutableStateFlow<Long?>(null)
    private val notice = MutableStateFlow<ChatNotice?>(null)
    private val composerDraft = MutableStateFlow(ComposerDraft())
    private val inputSurface = MutableStateFlow(ComposerInputSurface.IME)
    private val recordingDraft = MutableStateFlow(ComposerRecordingDraft())
    private val slowModeUiState = MutableStateFlow<SlowModeUiState?>(null)
    private val draftEdit = MutableStateFlow<DraftEdit?>(null)
    private val recordingEdits = Channel<RecordingEdit>(capacity = Channel.UNLIMITED)
    private var recordingEditedChatId: Long? = null
    private val recordingCommandMutex = Mutex()
    private val uiState: StateFlow<ChatUiState>

    private fun setAttachmentMenuVisible(visible: Boolean) {
        // While recording or previewing, the surface stays put; only the draft flag changes, so
        // the menu cannot replace the recorder.
        val nextSurface = when (inputSurface.value) {
            ComposerInputSurface.RECORDING -> ComposerInputSurface.RECORDING
            ComposerInputSurface.RECORDING_PREVIEW -> ComposerInputSurface.RECORDING_PREVIEW
            else -> if (visible) ComposerInputSurface.ATTACHMENT else ComposerInputSurface.IME
        }
        inputSurface.value = nextSurface
        composerDraft.update { it.copy(isAttachmentMenuVisible = visible) }
    }

    private fun requestComposerPickerFocus(nonce: Int) {
        composerDraft.update { it.copy(isAttachmentMenuVisible = false, focusNonce = nonce) }
    }

    private fun toggleAttachmentMenu() {
        if (inputSurface.value == ComposerInputSurface.RECORDING ||
            inputSurface.value == ComposerInputSurface.RECORDING_PREVIEW
        ) {
            return
        }
        setAttachmentMenuVisible(!composerDraft.value.isAttachmentMenuVisible)
    }

    private fun setComposerContext(
        messageLocalId: String?,
        mode: ComposerDraftMode,
        isAllowed: (MessageUiModel) -> Boolean,
    ) {
        // Without an active chat or a matching message nothing changes, including the input
        // surface.
        val chatId = activeChatId.value ?: return
        val message = uiState.value.messages
            .firstOrNull { it.localId == messageLocalId }
            ?: return
        if (!isAllowed(message)) return
        val nextDraft = composerDraft.value.copy(
            mode = mode,
            targetLocalId = message.localId,
            targetMessageId = message.messageId,
            targetPreview = message.displayText
                ?.replace(Regex("""\s+"""), " ")
                ?.trim()
                ?.take(160)
                ?.takeIf { preview -> preview.isNotBlank() }
                ?: if (message.renderer == MessageRenderer.ALBUM) "Media album" else "Message",
        )
        composerDraft.value = nextDraft
        inputSurface.value = ComposerInputSurface.IME
        // The edit records the chat id so the draft is stored against the chat it was made in.
        draftEdit.value = DraftEdit(chatId = chatId, draft = nextDraft)
    }

    private fun applyRecordingTransition(chatId: Long, transition: ComposerRecordingTransition) {
        // Equal drafts are skipped so no persistence edit is queued when a transition leaves the
        // draft unchanged.
        if (transition.draft != recordingDraft.value) {
            persistRecordingDraft(chatId, transition.draft)
        }
    }

    internal fun handleVoiceRecorderEvent(event: VoiceRecorderEvent) {
        val chatId = activeChatId.value ?: return
        val current = recordingDraft.value
        // Events from an older recording session carry a stale draftId and are ignored, so they
        // cannot overwrite or clear a newer draft.
        if (current.recordingDraftId != event.draftId) return
        when (event) {
            is VoiceRecorderEvent.Interrupted -> {
                persistRecordingDraft(
                    chatId,
                    current.copy(
                        state = ComposerRecordingState.PAUSED,
                        elapsedMillis = maxOf(current.elapsedMillis, event.snapshot.elapsedMillis)
                            .coerceAtMost(86_400_000L),
                    ),
                )
                notice.value = ChatNotice.RecordingInterrupted(event.reason)
            }

            is VoiceRecorderEvent.FinalizedAtLimit -> {
                persistRecordingDraft(
                    chatId,
                    current.copy(
                        state = ComposerRecordingState.PAUSED,
                        elapsedMillis = maxOf(current.elapsedMillis, event.snapshot.elapsedMillis)
                            .coerceAtMost(86_400_000L),
                    ),
                )
                notice.value = ChatNotice.RecordingLimitReached
            }

            is VoiceRecorderEvent.Failed -> {
                // A failed recording resets to an empty draft before the notice is chosen, so the
                // failure check sees the cleared draft id.
                persistRecordingDraft(chatId, ComposerRecordingDraft())
                showRecordingFailureIfCurrent(chatId, event.failure)
            }
        }
    }

    private fun rejectRecordingStart(
        chatId: Long,
        draftId: String?,
        failure: VoiceRecordingFailure,
    ) {
        // The failure notice is shown only when the draft still belonged to this chat and draftId;
        // otherwise a newer recording is left untouched and silent.
        if (replaceRecordingIfCurrent(chatId, draftId, ComposerRecordingDraft())) {
            showRecordingFailureIfCurrent(chatId, failure, draftId)
        }
    }

    private fun replaceRecordingIfCurrent(
        chatId: Long,
        draftId: String?,
        replacement: ComposerRecordingDraft,
    ): Boolean {
        // Both checks are needed: switching chats or starting another recording makes this
        // caller's result stale, and false tells it nothing was written.
        if (activeChatId.value != chatId ||
            recordingDraft.value.recordingDraftId != draftId
        ) {
            return false
        }
        persistRecordingDraft(chatId, replacement)
        return true
    }

    private fun updateRecorderElapsedIfCurrent(
        chatId: Long,
        draftId: String?,
        elapsedMillis: Long,
    ): Boolean {
        if (activeChatId.value != chatId ||
            recordingDraft.value.recordingDraftId != draftId
        ) {
            return false
        }
        val current = recordingDraft.value
        // Same monotonic cap as recorder events; persistence happens only when the bounded value
        // actually changes, so repeated equal ticks queue nothing.
        val boundedElapsed = maxOf(current.elapsedMillis, elapsedMillis)
            .coerceAtMost(86_400_000L)
        if (boundedElapsed != current.elapsedMillis) {
            persistRecordingDraft(chatId, current.copy(elapsedMillis = boundedElapsed))
        }
        return true
    }

    private fun showRecordingFailureIfCurrent(
        chatId: Long,
        failure: VoiceRecordingFailure,
        expectedDraftId: String? = null,
    ) {
        if (activeChatId.value != chatId) return
        val currentDraftId = recordingDraft.value.recordingDraftId
        // The draft id check applies only when both ids are known; a cleared draft (null id) still
        // lets the notice through, which is the case after a rejection resets the draft.
        if (expectedDraftId != null && currentDraftId != null && currentDraftId != expectedDraftId) return
        notice.value = when (failure) {
            VoiceRecordingFailure.NO_ACTIVE_ACCOUNT -> ChatNotice.SignInRequired
            VoiceRecordingFailure.PERMISSION_REQUIRED -> ChatNotice.RecordingPermissionDenied
            else -> ChatNotice.RecordingUnavailable(failure)
        }
    }

    private suspend fun performRecorderOperation(
        block: suspend () -> VoiceRecordingOperationResult,
    ): VoiceRecordingOperationResult {
        // One mutex covers both operation and finish commands, so recorder commands never overlap.
        // A thrown exception becomes a Rejected result instead of escaping, while cancellation is
        // rethrown so coroutine cancellation still propagates.
        return recordingCommandMutex.withLock {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                VoiceRecordingOperationResult.Rejected(VoiceRecordingFailure.UNKNOWN_LOCAL)
            }
        }
    }

    private suspend fun performRecorderFinish(
        block: suspend () -> VoiceRecordingFinishResult,
    ): VoiceRecordingFinishResult {
        return recordingCommandMutex.withLock {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                VoiceRecordingFinishResult.Rejected(VoiceRecordingFailure.UNKNOWN_LOCAL)
            }
        }
    }

    private fun persistRecordingDraft(chatId: Long, draft: ComposerRecordingDraft) {
        // The in-memory draft is updated before queuing, so the UI reflects the change even though
        // storage runs later from the channel.
        recordingEditedChatId = chatId
        recordingDraft.value = draft
        // The channel is UNLIMITED, so trySend fails only if the channel is closed; losing an edit
        // silently would desync storage, hence the hard error.
        if (!recordingEdits.trySend(RecordingEdit(chatId, draft)).isSuccess) {
            error("Recording draft persistence queue rejected an update")
        }
    }

    private fun rejectBlockedSlowMode(): Boolean {
        val slowMode = slowModeUiState.value ?: return false
        if (!slowMode.blocksSend) return false
        // Only a countdown reports remaining seconds; any other block reason shows the capability
        // notice. Returns true when sending must stop.
        notice.value = if (slowMode.blockReason == SlowModeBlockReason.COUNTDOWN) {
            ChatNotice.SlowModeBlocked(slowMode.remainingSeconds)
        } else {
            ChatNotice.SlowModeCapabilityUnavailable
        }
        return true
    }

    private data class DraftEdit(
        val chatId: Long,
        val draft: ComposerDraft,
    )

    private fun Set<Long>.setPresent(id: Long, present: Boolean): Set<Long> {
        return if (present) plus(id) else minus(id)
    }
}
