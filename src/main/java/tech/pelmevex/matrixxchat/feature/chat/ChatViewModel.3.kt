package tech.pelmevex.matrixxchat.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState

class ChatViewModel : ViewModel() {
    private val activeChatId = MutableStateFlow<Long?>(null)
    private val notice = MutableStateFlow<ChatNotice?>(null)
    private val composerDraft = MutableStateFlow(ComposerDraft())
    private val inputSurface = MutableStateFlow(ComposerInputSurface.NONE)
    private val recordingDraft = MutableStateFlow(ComposerRecordingDraft())
    private val recordingCancelProgress = MutableStateFlow(0f)
    private var preparingVoiceDraftId: String? = null
    private val selectedMessageLocalIds = MutableStateFlow<Set<String>>(emptySet())

    private companion object

    fun startRecording(recordingDraftId: String) {
        // Without an active chat there is nowhere to persist the draft, so the call does nothing.
        val chatId = activeChatId.value ?: return
        // Recording starts only from an empty, standard-mode composer with no messages selected.
        if (selectedMessageLocalIds.value.isNotEmpty() ||
            composerDraft.value.text.isNotBlank() ||
            composerDraft.value.mode != ComposerDraftMode.STANDARD
        ) {
            return
        }
        // An invalid draft id makes start throw. This is reported as a notice, and the current
        // draft is left untouched.
        val started = runCatching {
            ComposerRecordingStateMachine.start(recordingDraft.value, recordingDraftId)
        }.getOrElse {
            notice.value = ChatNotice.RecordingUnavailable(VoiceRecordingFailure.INVALID_DRAFT_ID)
            return
        }
        // An unchanged draft means the state machine refused to start, for example because a
        // recording is already in progress, so no recorder operation is launched.
        if (started.draft == recordingDraft.value) return
        // The input surface and cancel progress are reset before entering the recording state, so
        // an earlier slide or panel does not carry over.
        inputSurface.value = ComposerInputSurface.NONE
        recordingCancelProgress.value = 0f
        applyRecordingTransition(chatId, started)
        notice.value = null
        viewModelScope.launch {
            when (val result = performRecorderOperation { startRecordingOperation(recordingDraftId) }) {
                is VoiceRecordingOperationResult.Applied -> {
                    if (!updateRecorderElapsedIfCurrent(
                            chatId,
                            recordingDraftId,
                            result.snapshot.elapsedMillis,
                        )
                    ) {
                        // The update returns false when this draft id is no longer the current
                        // chat's recording, so the recorder session that just started is discarded
                        // instead of being left running with no draft.
                        performRecorderOperation { discardRecorderOperation(recordingDraftId) }
                    }
                }

                is VoiceRecordingOperationResult.Rejected -> rejectRecordingStart(
                    chatId,
                    recordingDraftId,
                    result.failure,
                )
            }
        }
    }

    fun onRecordingPermissionRationaleRequired() {
        // Permission notices are shown only when idle, so they never replace a notice for an
        // active recording.
        if (recordingDraft.value.state == ComposerRecordingState.IDLE) {
            notice.value = ChatNotice.RecordingPermissionRationale
        }
    }

    fun onRecordingPermissionDenied() {
        if (recordingDraft.value.state == ComposerRecordingState.IDLE) {
            notice.value = ChatNotice.RecordingPermissionDenied
        }
    }

    fun updateRecordingCancelDistance(cancelSlideDistanceDp: Float) {
        val chatId = activeChatId.value ?: return
        // Slide-to-cancel applies only while the button is held, armed or not. Locked or paused
        // recordings ignore it.
        if (recordingDraft.value.state != ComposerRecordingState.HOLDING &&
            recordingDraft.value.state != ComposerRecordingState.CANCEL_ARMED
        ) {
            return
        }
        val evaluation = ComposerRecordingGesturePolicy.evaluate(cancelSlideDistanceDp)
        recordingCancelProgress.value = evaluation.cancelProgress
        applyRecordingTransition(
            chatId,
            ComposerRecordingStateMachine.setCancelArmed(recordingDraft.value, evaluation.cancelArmed),
        )
    }

    fun lockRecording() {
        val chatId = activeChatId.value ?: return
        // Lock, pause and release are ignored while the voice draft with this id is still being
        // prepared.
        if (preparingVoiceDraftId == recordingDraft.value.recordingDraftId) return
        recordingCancelProgress.value = 0f
        applyRecordingTransition(chatId, ComposerRecordingStateMachine.lock(recordingDraft.value))
    }

    fun toggleRecordingPause() {
        val chatId = activeChatId.value ?: return
        val draft = recordingDraft.value
        val recordingDraftId = draft.recordingDraftId ?: return
        if (preparingVoiceDraftId == recordingDraftId) return
        // Captured from the snapshot taken before the transition, so the coroutine still knows
        // which direction was requested after recordingDraft has changed.
        val shouldResume = draft.state == ComposerRecordingState.PAUSED
        val transition =
            if (recordingDraft.value.state == ComposerRecordingState.PAUSED) {
                ComposerRecordingStateMachine.resume(recordingDraft.value)
            } else {
                ComposerRecordingStateMachine.pause(recordingDraft.value)
            }
        if (transition.draft == draft) return
        applyRecordingTransition(chatId, transition)
        viewModelScope.launch {
            when (val result = performRecorderOperation {
                toggleRecordingPauseOperation(shouldResume, recordingDraftId)
            }) {
                is VoiceRecordingOperationResult.Applied -> {
                    updateRecorderElapsedIfCurrent(
                        chatId,
                        recordingDraftId,
                        result.snapshot.elapsedMillis,
                    )
                }

                is VoiceRecordingOperationResult.Rejected -> {
                    // A failed resume falls back to the paused draft it came from. A failed pause
                    // drops the recording entirely and resets to an empty draft.
                    val fallbackDraft =
                        if (shouldResume) {
                            draft.copy(state = ComposerRecordingState.PAUSED)
                        } else {
                            ComposerRecordingDraft()
                        }
                    val accepted = replaceRecordingIfCurrent(chatId, recordingDraftId, fallbackDraft)
                    // The failure notice appears only if the fallback replaced the current draft,
                    // so a stale rejection does not surface in another chat or recording.
                    if (accepted) {
                        showRecordingFailureIfCurrent(chatId, result.failure, recordingDraftId)
                    }
                }
            }
        }
    }

    fun updateRecordingElapsed(elapsedMillis: Long) {
        val chatId = activeChatId.value ?: return
        val draft = recordingDraft.value
        // Ticks are ignored while idle or paused, which keeps the paused duration frozen.
        if (draft.state == ComposerRecordingState.IDLE || draft.state == ComposerRecordingState.PAUSED) {
            return
        }
        // Elapsed time never moves backwards, so late or out-of-order ticks are dropped.
        if (elapsedMillis < draft.elapsedMillis) return
        // Elapsed time is capped at 24 hours.
        persistRecordingDraft(
            chatId,
            draft.copy(
                elapsedMillis = elapsedMillis.coerceAtMost(86_400_000L),
            ),
        )
    }

    fun releaseRecording() {
        val chatId = activeChatId.value ?: return
        val draft = recordingDraft.value
        val recordingDraftId = draft.recordingDraftId ?: return
        if (preparingVoiceDraftId == recordingDraftId) return
        val transition = ComposerRecordingStateMachine.release(draft)
        recordingCancelProgress.value = 0f
        applyRecordingTransition(chatId, transition)
        // A committed cancellation releases the recorder. A release from HOLDING without
        // cancellation runs the hold-cancel operation instead. Other states launch nothing here.
        if (transition.cancellationCommitted) {
            viewModelScope.launch {
                val result = performRecorderOperation { releaseRecordingOperation(recordingDraftId) }
                if (result is VoiceRecordingOperationResult.Rejected) {
                    showRecordingFailureIfCurrent(chatId, result.failure, recordingDraftId)
                }
            }
        } else if (draft.state == ComposerRecordingState.HOLDING) {
            viewModelScope.launch {
                when (val result = performRecorderOperation {
                    cancelHoldingRecordingOperation(recordingDraftId)
                }) {
                    is VoiceRecordingOperationResult.Applied -> updateRecorderElapsedIfCurrent(
                        chatId,
                        recordingDraftId,
                        result.snapshot.elapsedMillis,
                    )

                    is VoiceRecordingOperationResult.Rejected -> {
                        // On rejection the draft is reset only if it is still this recording, and
                        // only then is the failure shown.
                        if (replaceRecordingIfCurrent(chatId, recordingDraftId, ComposerRecordingDraft())) {
                            showRecordingFailureIfCurrent(chatId, result.failure, recordingDraftId)
                        }
                    }
                }
            }
        }
    }

}
