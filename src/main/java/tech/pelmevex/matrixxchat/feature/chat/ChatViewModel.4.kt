package tech.pelmevex.matrixxchat.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.core.data.MessageRepository
import tech.pelmevex.matrixxchat.core.data.VoiceMessagePreparationResult
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFinishResult
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState

class ChatViewModel(
    private val messageRepository: MessageRepository,
    private val recordingSession: RecordingSession,
) : ViewModel() {
    private val activeChatId = MutableStateFlow<Long?>(null)
    private val sending = MutableStateFlow(false)
    private val notice = MutableStateFlow<ChatNotice?>(null)
    private val viewportCommand = MutableStateFlow<ChatViewportCommand?>(null)
    private val recordingDraft = MutableStateFlow(ComposerRecordingDraft())
    private val recordingCancelProgress = MutableStateFlow(0f)
    private val recordingEdits = Channel<RecordingEdit>(Channel.UNLIMITED)
    /**
     * Each scroll command carries a new generation, so the StateFlow treats repeated Bottom
     * commands as new values and still emits them.
     */
    private var targetGeneration = 0L
    private var preparingVoiceDraftId: String? = null

    fun cancelRecording() {
        val chatId = activeChatId.value ?: return
        val draftId = recordingDraft.value.recordingDraftId ?: return
        // Reset the swipe-to-cancel progress so the next recording starts from zero.
        recordingCancelProgress.value = 0f
        applyRecordingTransition(
            chatId,
            ComposerRecordingStateMachine.cancel(recordingDraft.value),
        )
        // A draft that is being prepared for sending is left to the send path.
        if (preparingVoiceDraftId == draftId) return
        viewModelScope.launch {
            val result = performRecorderOperation { recordingSession.cancel(draftId) }
            if (result is VoiceRecordingOperationResult.Rejected) {
                // Report a failed cancel only if this draft is still current.
                showRecordingFailureIfCurrent(chatId, result.failure, draftId)
            }
        }
    }

    fun requestRecordingSend() {
        val chatId = activeChatId.value ?: return
        // The compare-and-set lets only one send run at a time; the finally block always clears
        // the flag, so a failed send does not block later ones.
        if (recordingDraft.value.state == ComposerRecordingState.IDLE || !sending.compareAndSet(false, true)) return
        // Pause first so the draft's state and elapsed time stop changing before the recorder
        // finishes.
        val paused = ComposerRecordingStateMachine.pauseForInterruption(recordingDraft.value).draft
        applyRecordingTransition(chatId, ComposerRecordingTransition(paused))
        // While this holds the draft id, cancelRecording updates the UI state but leaves the
        // recorder to this coroutine.
        preparingVoiceDraftId = paused.recordingDraftId
        viewModelScope.launch {
            notice.value = null
            try {
                val draftId = requireNotNull(paused.recordingDraftId)
                when (val finish = performRecorderFinish { recordingSession.finish(draftId) }) {
                    is VoiceRecordingFinishResult.Published -> {
                        // The recorded duration is capped at one day.
                        val value = paused.copy(
                            elapsedMillis = maxOf(paused.elapsedMillis, finish.snapshot.elapsedMillis)
                                .coerceAtMost(86_400_000L),
                        )
                        // Save the merged duration only if the user is still on this chat and
                        // draft.
                        if (activeChatId.value == chatId && recordingDraft.value.recordingDraftId == draftId) {
                            persistRecordingDraft(chatId, value)
                        }
                        val outcome = messageRepository.prepareVoiceMessage(chatId, value)
                        when (outcome) {
                            is VoiceMessagePreparationResult.PersistedFailure -> {
                                val cleared = ComposerRecordingDraft()
                                // Clear only if the draft is unchanged since this send began; a
                                // newer recording in the same chat is kept.
                                if (activeChatId.value == chatId && recordingDraft.value == value) {
                                    persistRecordingDraft(chatId, cleared)
                                    targetGeneration += 1
                                    viewportCommand.value = ChatViewportCommand.Bottom(targetGeneration)
                                } else if (activeChatId.value != chatId) {
                                    // If the user has left this chat, queue the cleared draft for
                                    // it. The channel is unlimited, so this send does not wait for
                                    // a reader.
                                    recordingEdits.send(RecordingEdit(chatId, cleared))
                                }
                            }
                            VoiceMessagePreparationResult.NotAvailable ->
                                if (activeChatId.value == chatId && recordingDraft.value.recordingDraftId in setOf(null, draftId)) {
                                    notice.value = ChatNotice.RecordingSendUnavailable
                                }
                            VoiceMessagePreparationResult.SkippedUnauthenticated ->
                                if (activeChatId.value == chatId && recordingDraft.value.recordingDraftId in setOf(null, draftId)) {
                                    notice.value = ChatNotice.SignInRequired
                                }
                        }
                    }
                    is VoiceRecordingFinishResult.Rejected ->
                        showRecordingFailureIfCurrent(chatId, finish.failure, draftId)
                }
            } catch (cancellation: CancellationException) {
                // Rethrow so that scope cancellation ends the coroutine instead of showing a
                // recording notice.
                throw cancellation
            } catch (error: Exception) {
                if (activeChatId.value == chatId) {
                    notice.value = ChatNotice.RecordingUnavailable(VoiceRecordingFailure.UNKNOWN_LOCAL)
                }
            } finally {
                // Clear the marker only if it still names this draft, so a later send's marker is
                // not wiped.
                if (preparingVoiceDraftId == paused.recordingDraftId) preparingVoiceDraftId = null
                sending.value = false
            }
        }
    }
}
