/*
 * Runs one chat screen: it keeps the active chat id and each piece of screen-local state in its
 * own MutableStateFlow, merges them in stages with combine into a single ChatUiState StateFlow,
 * and turns user actions into calls on the message and conversation repositories and the voice
 * recorder. Work that outlives a call is launched in viewModelScope. Before a result is written
 * back, the code checks that the same chat, and often the same recording draft id, is still
 * current. Composer text is saved after a debounce. Recording draft changes go through an
 * unbounded channel that one coroutine drains in order, and every recorder command holds one
 * mutex. targetGeneration is raised on each navigation or viewport request, so older history
 * results and viewport commands can be recognised and dropped.
 */
package tech.pelmevex.matrixxchat.feature.chat

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.pelmevex.matrixxchat.core.data.CancelLocalMessageSendResult
import tech.pelmevex.matrixxchat.core.data.ConversationRepository
import tech.pelmevex.matrixxchat.core.data.HistoryLoadRequest
import tech.pelmevex.matrixxchat.core.data.HistoryLoadResult
import tech.pelmevex.matrixxchat.core.data.LocalVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.MessageRepository
import tech.pelmevex.matrixxchat.core.data.MessageRetryResult
import tech.pelmevex.matrixxchat.core.data.MessageTimeline
import tech.pelmevex.matrixxchat.core.data.MessageUndoFeedback
import tech.pelmevex.matrixxchat.core.data.NoActiveAccountVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.PendingMessageUndo
import tech.pelmevex.matrixxchat.core.data.UndoLocalMessageSendResult
import tech.pelmevex.matrixxchat.core.data.VoiceMessagePreparationResult
import tech.pelmevex.matrixxchat.core.data.VoiceRecorderEvent
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFinishResult
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingInterruption
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent
import tech.pelmevex.matrixxchat.core.model.MessageRenderer

/**
 * Dagger calls the constructor with all three arguments; the NoActiveAccountVoiceRecorder default
 * only takes effect when the class is built directly from Kotlin code.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    internal val messageRepository: MessageRepository,
    internal val conversationRepository: ConversationRepository,
    internal val voiceRecorder: LocalVoiceRecorder = NoActiveAccountVoiceRecorder,
) : ViewModel() {
    /**
     * Null until open runs. The timeline and undo flows start from it, and most coroutines compare
     * it with the chat id they captured before they write a notice or state.
     */
    private val activeChatId = MutableStateFlow<Long?>(null)
    /**
     * Set to true by a history job and cleared only by a job still active when it finishes;
     * loadOlder and loadNewer return early while it is true.
     */
    private val loadingHistory = MutableStateFlow(false)
    /**
     * A single in-flight flag shared by sendText and requestRecordingSend: compareAndSet(false,
     * true) lets only one of them run at a time, and each resets it in its finally block.
     */
    private val sending = MutableStateFlow(false)
    /**
     * Holds one notice at a time; a later write replaces an earlier one, and several methods clear
     * only the notice kinds they own.
     */
    private val notice = MutableStateFlow<ChatNotice?>(null)
    /**
     * Each command carries a generation, so consumeViewportCommand clears only the command the
     * screen has actually handled, never a newer one.
     */
    private val viewportCommand = MutableStateFlow<ChatViewportCommand?>(null)
    /**
     * The in-memory composer draft the screen shows; it is written to storage through draftEdit,
     * or directly by sendText.
     */
    private val composerDraft = MutableStateFlow(ComposerDraft())
    private val inputSurface = MutableStateFlow(ComposerInputSurface.NONE)
    private val recordingDraft = MutableStateFlow(ComposerRecordingDraft())
    private val recordingCancelProgress = MutableStateFlow(0f)
    /**
     * Holds message local ids; toggleMessageSelection drops ids that are no longer in the visible
     * messages before it adds or removes one.
     */
    private val selectedMessageLocalIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Derived from slowModeSnapshot by tickSlowMode; null means slow mode never blocks a send.
     */
    private val slowModeUiState = MutableStateFlow<SlowModeUiState?>(null)
    private val forwardSheet = MutableStateFlow(ForwardSheetState())
    private val mediaViewer = MutableStateFlow<MediaViewerUiState?>(null)
    /**
     * The latest draft to save, tagged with its chat; null means the current chat has no unsaved
     * edit yet, which open's restore step checks before it overwrites the composer.
     */
    private val draftEdit = MutableStateFlow<DraftEdit?>(null)
    /**
     * Unbounded, so trySend fails only if the channel is closed; the init coroutine drains it in
     * FIFO order, so recording drafts are saved in the order they changed.
     */
    private val recordingEdits = Channel<RecordingEdit>(Channel.UNLIMITED)
    /**
     * Serialises every recorder command, so start, pause, cancel and finish never overlap, even
     * when they are launched from different user actions.
     */
    private val recordingCommandMutex = Mutex()
    /**
     * filterNotNull waits for the first open, distinctUntilChanged avoids resubscribing when the
     * same chat is reopened, and flatMapLatest cancels the old chat's observation when the id
     * changes.
     */
    private val timeline = activeChatId
        .filterNotNull()
        .distinctUntilChanged()
        .flatMapLatest { chatId ->
            messageRepository.observeTimeline(chatId).mapTimeline(chatId)
        }
    /**
     * Follows the same pattern as timeline, pairing the pending undo and the undo feedback streams
     * for the current chat id.
     */
    private val messageUndoState = activeChatId
        .filterNotNull()
        .distinctUntilChanged()
        .flatMapLatest { chatId ->
            combine(
                messageRepository.observePendingMessageUndo(chatId),
                messageRepository.observeMessageUndoFeedback(chatId),
                ChatViewModelMessageUndoStateClosure1x1(chatId),
            )
        }
    /**
     * combine's typed overloads take at most five flows, so the screen state is built in stages;
     * this one groups the four composer flows.
     */
    private val composerState = combine(
        composerDraft,
        inputSurface,
        recordingDraft,
        recordingCancelProgress,
        ChatViewModelComposerStateClosure(),
    )
    /**
     * Groups the selection, slow mode, forward sheet and media viewer flows into one value for the
     * next stage.
     */
    private val interactionState = combine(
        selectedMessageLocalIds,
        slowModeUiState,
        forwardSheet,
        mediaViewer,
        ChatViewModelInteractionStateClosure(),
    )
    /**
     * combine waits until every source has emitted, and timeline and messageUndoState emit only
     * after activeChatId is non-null, so until open runs uiState stays at its initial ChatUiState.
     */
    private val chatContent = combine(
        activeChatId,
        timeline,
        composerState,
        interactionState,
        messageUndoState,
        ChatViewModelChatContentClosure(),
    )
    /**
     * The last history request issued, reused by retryHistory; it is recorded before the load
     * starts, so a failed request is the one retried.
     */
    private var lastIntent: HistoryLoadIntent? = null
    /**
     * The running history load; it is cancelled only when loadHistory is called with cancelCurrent
     * set to true.
     */
    private var historyJob: Job? = null
    /**
     * At most one gap repair runs at a time; it is cancelled on a chat switch because it belongs
     * to the old chat.
     */
    private var gapRepairJob: Job? = null
    /**
     * Raised by open, retryHistory, loadOlder, loadNewer, sendText, media dismissal, voice
     * preparation and snapshot restarts. Example: open loads with generation 5, then loadOlder
     * raises it to 6 before load 5 returns, so load 5's result is ignored.
     */
    private var targetGeneration = 0L
    /**
     * Set by persistRecordingDraft. open's restore coroutine leaves the recording draft untouched
     * when this already equals the opened chat, so a change the user made first is not overwritten
     * by storage.
     */
    private var recordingEditedChatId: Long? = null
    /**
     * Id of the recording draft that the send path is finishing; lock, pause, release,
     * interruption, and the recorder calls for cancel and chat-switch cleanup all leave that draft
     * alone.
     */
    private var preparingVoiceDraftId: String? = null
    /**
     * The last slow-mode capability for the active chat; tickSlowMode re-evaluates it against the
     * clock.
     */
    private var slowModeSnapshot: SlowModeCapabilitySnapshot? = null
    /**
     * Collects share destinations while the forward sheet is open; it is cancelled when the sheet
     * is dismissed, reopened or the chat changes.
     */
    private var forwardDestinationsJob: Job? = null
    /**
     * WhileSubscribed keeps the upstream flows running for 5,000 ms after the last collector
     * leaves. Methods that read uiState.value see the last shared value, or the initial
     * ChatUiState when nothing has collected yet.
     */
    internal val uiState: StateFlow<ChatUiState> = combine(
        chatContent,
        loadingHistory,
        sending,
        notice,
        viewportCommand,
        ChatViewModelUiStateClosure(),
    ).stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(STATE_STOP_TIMEOUT_MILLIS),
        ChatUiState(),
    )

    /**
     * Starts three collectors that live as long as viewModelScope: recorder events, debounced
     * composer draft saves, and ordered recording draft saves.
     */
    init {
        viewModelScope.launch {
            // Each event the recorder emits goes to a collector built around this view model.
            voiceRecorder.events.collect(ChatViewModelClosure1x1(this@ChatViewModel))
        }

        viewModelScope.launch {
            // Nulls are removed before the debounce, so clearing draftEdit never cancels an edit
            // already waiting; only the last edit in a 300 ms quiet period is passed on, and
            // collectLatest cancels a save still running when a newer edit arrives.
            draftEdit
                .filterNotNull()
                .debounce(DRAFT_SAVE_DEBOUNCE_MILLIS)
                .collectLatest(ChatViewModelClosure2x1(this@ChatViewModel))
        }

        viewModelScope.launch {
            // Saves run one at a time in the order they were queued. A failed save shows an
            // Offline notice only when its chat is still the active one; failures for other chats
            // are dropped and the loop continues.
            for (edit in recordingEdits) {
                try {
                    conversationRepository.saveRecordingDraft(
                        chatId = edit.chatId,
                        draft = edit.draft,
                    )
                } catch (failure: CancellationException) {
                    // On the JVM this exception type also matches coroutine cancellation, so
                    // rethrowing it stops the loop when viewModelScope is cancelled instead of
                    // treating cancellation as a failed save.
                    throw failure
                } catch (failure: Exception) {
                    if (activeChatId.value == edit.chatId) {
                        notice.value = ChatNotice.Offline(
                            failure.message ?: failure.javaClass.simpleName,
                        )
                    }
                }
            }
        }
    }

    /**
     * Opens the chat at its latest messages.
     */
    fun open(chatId: Long) {
        open(HistoryLoadIntent.Latest(chatId))
    }

    /**
     * Resets per-chat state when the chat changes, makes the chat active, restores its stored
     * drafts in the background, and starts a history load that replaces any running one.
     */
    fun open(intent: HistoryLoadIntent) {
        // A chat id of zero or below throws IllegalArgumentException before any state changes.
        require(intent.chatId > 0) { "chatId must be positive" }
        // The new generation makes any history load still running for an earlier request ignore
        // its result.
        targetGeneration += 1
        val generation = targetGeneration
        val chatChanged = activeChatId.value != intent.chatId
        if (chatChanged) {
            // A recording left in any non-IDLE state in the chat being left has to be cleared from
            // that chat's stored draft.
            val abandonedRecording = recordingDraft.value.takeIf {
                it.state != ComposerRecordingState.IDLE
            }
            val abandonedChatId = activeChatId.value
            if (abandonedRecording != null && abandonedChatId != null) {
                // A non-idle recording draft is expected to carry an id; requireNotNull throws
                // IllegalStateException when it does not.
                val draftId = requireNotNull(abandonedRecording.recordingDraftId)
                // Queues an idle draft for the old chat so its stored recording is cleared; check
                // throws IllegalStateException only if the channel refuses the item.
                check(recordingEdits.trySend(RecordingEdit(abandonedChatId, ComposerRecordingDraft())).isSuccess) {
                    "Recording draft persistence queue rejected chat-switch cleanup"
                }
                // A draft that is still being prepared is not discarded here.
                if (preparingVoiceDraftId != draftId) {
                    // The recorder command for draftId runs under the recorder mutex, after any
                    // command already holding it.
                    viewModelScope.launch {
                        performRecorderOperation(ChatViewModelOpenClosure3x1(this@ChatViewModel, draftId))
                    }
                }
            }
            // Everything below belongs to the chat being left: jobs, the composer and recording
            // state, selection, slow mode, the forward sheet and the media viewer.
            gapRepairJob?.cancel()
            gapRepairJob = null
            forwardDestinationsJob?.cancel()
            forwardDestinationsJob = null
            // Null lets the restore coroutine below fill in the stored composer draft; an edit
            // made before that coroutine reads storage sets draftEdit again and takes priority.
            draftEdit.value = null
            composerDraft.value = ComposerDraft()
            inputSurface.value = ComposerInputSurface.NONE
            recordingDraft.value = ComposerRecordingDraft()
            recordingCancelProgress.value = 0f
            recordingEditedChatId = null
            selectedMessageLocalIds.value = emptySet()
            slowModeSnapshot = null
            slowModeUiState.value = null
            forwardSheet.value = ForwardSheetState()
            mediaViewer.value = null
        }
        // The chat id is set only after the reset, so the new chat's flows start from empty
        // per-chat state.
        activeChatId.value = intent.chatId
        // The viewport command and notice are cleared even when the same chat is reopened.
        viewportCommand.value = null
        notice.value = null
        if (chatChanged) {
            viewModelScope.launch {
                // Reads one snapshot of the stored conversation. The composer draft is restored
                // only if the chat is still active and nothing has been typed, and the recording
                // draft only if it was not changed in this chat.
                val conversation = conversationRepository.observeConversation(intent.chatId).first()
                if (activeChatId.value == intent.chatId && draftEdit.value == null) {
                    composerDraft.value = conversation?.composerDraft ?: ComposerDraft()
                }
                if (activeChatId.value == intent.chatId && recordingEditedChatId != intent.chatId) {
                    val restoredRecordingDraft = conversation?.recordingDraft ?: ComposerRecordingDraft()
                    recordingDraft.value = restoredRecordingDraft
                    // A restored non-idle recording draft is queued for saving again; the channel
                    // is unbounded, so send does not wait.
                    if (restoredRecordingDraft.state != ComposerRecordingState.IDLE) {
                        recordingEdits.send(RecordingEdit(intent.chatId, restoredRecordingDraft))
                    }
                }
            }
        }
        // cancelCurrent is true, so a load still running for the previous request is cancelled
        // rather than blocking this one.
        loadHistory(intent, generation, null, true)
    }

    /**
     * Ignored with no active chat or while a recording is in any non-IDLE state; text beyond
     * ComposerDraft.MAX_TEXT_LENGTH is cut off, and the draft is saved through the debounced
     * draftEdit path.
     */
    fun updateDraft(text: String) {
        val chatId = activeChatId.value ?: return
        if (recordingDraft.value.state != ComposerRecordingState.IDLE) return
        val accepted = text.take(ComposerDraft.MAX_TEXT_LENGTH)
        val updated = composerDraft.value.copy(text = accepted)
        composerDraft.value = updated
        draftEdit.value = DraftEdit(chatId, updated)
    }

    /**
     * Switches the composer into reply mode for the message, but only if that message allows
     * replies.
     */
    fun replyToMessage(messageLocalId: String) {
        setComposerContext(messageLocalId, ComposerDraftMode.REPLY) { it.replyAvailable }
    }

    /**
     * The tile index is only checked, not stored: for an album of 4 items, indices 0 to 3 pass and
     * 4 returns. The reply then targets the whole album message.
     */
    fun replyToAlbumTile(messageLocalId: String, pressedTileIndex: Int) {
        val message = uiState.value.messages.firstOrNull { it.localId == messageLocalId } ?: return
        val itemCount = message.albumItemCount ?: return
        if (message.renderer != MessageRenderer.ALBUM || pressedTileIndex !in 0 until itemCount) return
        setComposerContext(messageLocalId, ComposerDraftMode.REPLY) {
            it.replyAvailable && it.renderer == MessageRenderer.ALBUM
        }
    }

    /**
     * Switches the composer into edit mode for the message, but only if that message allows
     * editing.
     */
    fun editMessage(messageLocalId: String) {
        setComposerContext(messageLocalId, ComposerDraftMode.EDIT) { it.editAvailable }
    }

    /**
     * Keeps only the typed text; mode, target and preview go back to ComposerDraft defaults, and
     * the result is saved through the debounced path.
     */
    fun dismissComposerContext() {
        val chatId = activeChatId.value ?: return
        val updated = ComposerDraft(text = composerDraft.value.text)
        composerDraft.value = updated
        draftEdit.value = DraftEdit(chatId, updated)
    }

    /**
     * Ignored with no active chat or during recording; ComposerInputSurfacePolicy decides which
     * surface results from the current and requested ones.
     */
    fun setInputSurface(surface: ComposerInputSurface) {
        if (activeChatId.value == null || recordingDraft.value.state != ComposerRecordingState.IDLE) return
        inputSurface.value = ComposerInputSurfacePolicy.switch(
            current = inputSurface.value,
            requested = surface,
        ).surface
    }

    /**
     * Recording starts only with no selection, blank text and standard mode. The state machine
     * updates the UI first; the recorder then starts asynchronously. If the draft changed
     * meanwhile, the started recording is cancelled; if the recorder refuses, the draft returns to
     * idle and the failure is shown.
     */
    fun startRecording(recordingDraftId: String) {
        val chatId = activeChatId.value ?: return
        if (selectedMessageLocalIds.value.isNotEmpty() ||
            composerDraft.value.text.isNotBlank() ||
            composerDraft.value.mode != ComposerDraftMode.STANDARD
        ) {
            return
        }
        // When the state machine throws, for example on a draft id it rejects, the user gets an
        // INVALID_DRAFT_ID notice and nothing else changes.
        val started = runCatching {
            ComposerRecordingStateMachine.start(recordingDraft.value, recordingDraftId)
        }.getOrElse {
            notice.value = ChatNotice.RecordingUnavailable(VoiceRecordingFailure.INVALID_DRAFT_ID)
            return
        }
        // An unchanged draft means no transition took place, so no recorder command is sent.
        if (started.draft == recordingDraft.value) return
        inputSurface.value = ComposerInputSurface.NONE
        recordingCancelProgress.value = 0f
        applyRecordingTransition(chatId, started)
        notice.value = null
        viewModelScope.launch {
            when (val result = performRecorderOperation { startRecordingDraft(recordingDraftId) }) {
                is VoiceRecordingOperationResult.Applied -> {
                    // A false result means the chat or draft id changed while the recorder was
                    // starting, so the recording it started is no longer shown and is cancelled.
                    if (!updateRecorderElapsedIfCurrent(
                            chatId,
                            recordingDraftId,
                            result.snapshot.elapsedMillis,
                        )
                    ) {
                        performRecorderOperation { cancelStartedRecording(recordingDraftId) }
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

    /**
     * Permission notices are shown only while no recording is active, so they never hide a
     * recording notice.
     */
    fun onRecordingPermissionRationaleRequired() {
        if (recordingDraft.value.state == ComposerRecordingState.IDLE) {
            notice.value = ChatNotice.RecordingPermissionRationale
        }
    }

    fun onRecordingPermissionDenied() {
        if (recordingDraft.value.state == ComposerRecordingState.IDLE) {
            notice.value = ChatNotice.RecordingPermissionDenied
        }
    }

    /**
     * Only HOLDING and CANCEL_ARMED react to the slide. The gesture policy turns the distance in
     * dp into a progress value and an armed flag, and the state machine applies the flag.
     */
    fun updateRecordingCancelDistance(cancelSlideDistanceDp: Float) {
        val chatId = activeChatId.value ?: return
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

    /**
     * Locking is skipped while the draft is being finished for sending; the cancel progress is
     * reset either way.
     */
    fun lockRecording() {
        val chatId = activeChatId.value ?: return
        if (preparingVoiceDraftId == recordingDraft.value.recordingDraftId) return
        recordingCancelProgress.value = 0f
        applyRecordingTransition(chatId, ComposerRecordingStateMachine.lock(recordingDraft.value))
    }

    /**
     * Whether this is a resume is captured before the local transition, because the failure branch
     * needs it. A failed resume goes back to PAUSED with the same elapsed time; a failed pause
     * drops to an idle draft.
     */
    fun toggleRecordingPause() {
        val chatId = activeChatId.value ?: return
        val draft = recordingDraft.value
        val recordingDraftId = draft.recordingDraftId ?: return
        if (preparingVoiceDraftId == recordingDraftId) return
        val shouldResume = draft.state == ComposerRecordingState.PAUSED
        val transition =
            if (recordingDraft.value.state == ComposerRecordingState.PAUSED) {
                ComposerRecordingStateMachine.resume(recordingDraft.value)
            } else {
                ComposerRecordingStateMachine.pause(recordingDraft.value)
            }
        // An unchanged draft means the state machine refused the toggle, so the recorder is not
        // called.
        if (transition.draft == draft) return
        applyRecordingTransition(chatId, transition)
        viewModelScope.launch {
            when (val result = performRecorderOperation(
                ChatViewModelToggleRecordingPauseResultClosure1x1(shouldResume, this@ChatViewModel, recordingDraftId),
            )) {
                is VoiceRecordingOperationResult.Applied -> {
                    updateRecorderElapsedIfCurrent(
                        chatId,
                        recordingDraftId,
                        result.snapshot.elapsedMillis,
                    )
                }

                is VoiceRecordingOperationResult.Rejected -> {
                    val fallbackDraft =
                        if (shouldResume) {
                            draft.copy(state = ComposerRecordingState.PAUSED)
                        } else {
                            ComposerRecordingDraft()
                        }
                    // The fallback applies only if the same chat and draft are still current; only
                    // then is the failure reported.
                    val accepted = replaceRecordingIfCurrent(chatId, recordingDraftId, fallbackDraft)
                    if (accepted) {
                        showRecordingFailureIfCurrent(chatId, result.failure, recordingDraftId)
                    }
                }
            }
        }
    }

    /**
     * Ignored when idle or paused, and elapsed time never moves backwards.
     */
    fun updateRecordingElapsed(elapsedMillis: Long) {
        val chatId = activeChatId.value ?: return
        val draft = recordingDraft.value
        if (draft.state == ComposerRecordingState.IDLE || draft.state == ComposerRecordingState.PAUSED) {
            return
        }
        // Example: a tick of 4,000 ms after the draft already holds 5,000 ms returns here; a tick
        // of 90,000,000 ms is stored as 86,400,000.
        if (elapsedMillis < draft.elapsedMillis) return
        // Elapsed time is capped at 24 hours.
        persistRecordingDraft(
            chatId,
            draft.copy(
                elapsedMillis = elapsedMillis.coerceAtMost(86_400_000L),
            ),
        )
    }

    /**
     * A committed cancellation makes the recorder cancel. A release from HOLDING that is not a
     * cancellation makes the recorder pause. Any other release only changes the local draft.
     */
    fun releaseRecording() {
        val chatId = activeChatId.value ?: return
        val draft = recordingDraft.value
        val recordingDraftId = draft.recordingDraftId ?: return
        if (preparingVoiceDraftId == recordingDraftId) return
        val transition = ComposerRecordingStateMachine.release(draft)
        recordingCancelProgress.value = 0f
        applyRecordingTransition(chatId, transition)
        if (transition.cancellationCommitted) {
            viewModelScope.launch {
                val result = performRecorderOperation { cancelReleasedRecording(recordingDraftId) }
                if (result is VoiceRecordingOperationResult.Rejected) {
                    showRecordingFailureIfCurrent(chatId, result.failure, recordingDraftId)
                }
            }
        } else if (draft.state == ComposerRecordingState.HOLDING) {
            viewModelScope.launch {
                when (val result = performRecorderOperation {
                    pauseReleasedRecording(recordingDraftId)
                }) {
                    is VoiceRecordingOperationResult.Applied -> updateRecorderElapsedIfCurrent(
                        chatId,
                        recordingDraftId,
                        result.snapshot.elapsedMillis,
                    )

                    is VoiceRecordingOperationResult.Rejected -> {
                        // A pause the recorder refuses turns the draft idle, but only if the same
                        // chat and draft are still current.
                        if (replaceRecordingIfCurrent(chatId, recordingDraftId, ComposerRecordingDraft())) {
                            showRecordingFailureIfCurrent(chatId, result.failure, recordingDraftId)
                        }
                    }
                }
            }
        }
    }

    /**
     * The local cancel transition is applied even when the draft is being prepared for sending;
     * only the recorder call is skipped in that case.
     */
    fun cancelRecording() {
        val chatId = activeChatId.value ?: return
        val draftId = recordingDraft.value.recordingDraftId ?: return
        recordingCancelProgress.value = 0f
        applyRecordingTransition(
            chatId,
            ComposerRecordingStateMachine.cancel(recordingDraft.value),
        )
        // A draft that is being prepared for sending is left to the send path.
        if (preparingVoiceDraftId == draftId) return
        viewModelScope.launch {
            val result = performRecorderOperation(ChatViewModelCancelRecordingResultClosure1x1(this@ChatViewModel, draftId))
            if (result is VoiceRecordingOperationResult.Rejected) {
                showRecordingFailureIfCurrent(chatId, result.failure, draftId)
            }
        }
    }

    /**
     * Needs a non-idle recording and a free sending flag. The draft is paused locally and marked
     * as preparing. The recorder finish runs under the mutex, the larger of the local and recorder
     * elapsed times is kept, and the repository prepares the voice message even if the user has
     * switched chats meanwhile.
     */
    fun requestRecordingSend() {
        val chatId = activeChatId.value ?: return
        if (recordingDraft.value.state == ComposerRecordingState.IDLE || !sending.compareAndSet(false, true)) return
        val paused = ComposerRecordingStateMachine.pauseForInterruption(recordingDraft.value).draft
        applyRecordingTransition(chatId, ComposerRecordingTransition(paused))
        preparingVoiceDraftId = paused.recordingDraftId
        viewModelScope.launch {
            notice.value = null
            try {
                val draftId = requireNotNull(paused.recordingDraftId)
                when (val finish = performRecorderFinish { finishRecordingSend(draftId) }) {
                    is VoiceRecordingFinishResult.Published -> {
                        // The recorded duration is capped at one day.
                        val value = paused.copy(
                            elapsedMillis = maxOf(paused.elapsedMillis, finish.snapshot.elapsedMillis)
                                .coerceAtMost(86_400_000L),
                        )
                        // The final elapsed time is saved only while the same chat and draft are
                        // still shown.
                        if (activeChatId.value == chatId && recordingDraft.value.recordingDraftId == draftId) {
                            persistRecordingDraft(chatId, value)
                        }
                        // The chat id captured at the start is used, so the message goes to the
                        // chat it was recorded in.
                        val outcome = messageRepository.prepareVoiceMessage(chatId, value)
                        when (outcome) {
                            is VoiceMessagePreparationResult.PersistedFailure -> {
                                // On PersistedFailure, if the screen still shows exactly this
                                // draft it is cleared and the timeline scrolls to the bottom under
                                // a new generation. If the chat changed, the old chat's stored
                                // draft is cleared through the queue. If the same chat now shows
                                // another draft, nothing changes.
                                val cleared = ComposerRecordingDraft()
                                if (activeChatId.value == chatId && recordingDraft.value == value) {
                                    persistRecordingDraft(chatId, cleared)
                                    targetGeneration += 1
                                    viewportCommand.value = ChatViewportCommand.Bottom(targetGeneration)
                                } else if (activeChatId.value != chatId) {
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
                throw cancellation
            } catch (error: Exception) {
                // Any other exception becomes an UNKNOWN_LOCAL recording notice if the chat is
                // still active.
                if (activeChatId.value == chatId) {
                    notice.value = ChatNotice.RecordingUnavailable(VoiceRecordingFailure.UNKNOWN_LOCAL)
                }
            } finally {
                // The preparing mark is cleared only if it still names this draft, and the sending
                // flag is released on every path, cancellation included.
                if (preparingVoiceDraftId == paused.recordingDraftId) preparingVoiceDraftId = null
                sending.value = false
            }
        }
    }

    /**
     * Pauses the current recording for an external reason, unless its draft is being finished for
     * sending.
     */
    internal fun interruptRecording(reason: VoiceRecordingInterruption) {
        val chatId = activeChatId.value ?: return
        val current = recordingDraft.value
        val draftId = current.recordingDraftId ?: return
        // A draft whose recorder is still being prepared is left alone.
        if (preparingVoiceDraftId == draftId) return
        val paused = ComposerRecordingStateMachine.pauseForInterruption(current).draft
        // An unchanged draft means the recording was already paused or idle, so there is nothing
        // to tell the recorder.
        if (paused == current) return
        applyRecordingTransition(chatId, ComposerRecordingTransition(paused))
        viewModelScope.launch {
            when (val result = performRecorderOperation(ChatViewModelInterruptRecordingResultClosure1x1(this@ChatViewModel, draftId))) {
                is VoiceRecordingOperationResult.Applied -> {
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

    /**
     * Ids no longer in the visible messages are pruned first. Example: selection {a, b, x} with x
     * gone becomes {a, b}; selecting c then asks the policy about 3 messages. Deselecting skips
     * the policy.
     */
    fun toggleMessageSelection(messageLocalId: String) {
        if (messageLocalId.isBlank()) return
        val messages = uiState.value.messages
        if (messages.none { it.localId == messageLocalId }) return
        val visibleMessageIds = messages.mapTo(hashSetOf()) { it.localId }
        val selected = selectedMessageLocalIds.value.filterTo(linkedSetOf()) { it in visibleMessageIds }
        if (selected != selectedMessageLocalIds.value) selectedMessageLocalIds.value = selected
        if (messageLocalId in selected) {
            selectedMessageLocalIds.value = selected - messageLocalId
            if (notice.value is ChatNotice.SelectionLimitReached) notice.value = null
            return
        }

        val evaluation = MessageSelectionPolicy.evaluate(selected.size + 1)
        if (!evaluation.accepted) {
            notice.value = ChatNotice.SelectionLimitReached()
            return
        }
        // Selecting messages closes the composer input and pauses any running recording.
        inputSurface.value = ComposerInputSurface.NONE
        val pausedRecording = ComposerRecordingStateMachine.pauseForInterruption(recordingDraft.value)
        // applyRecordingTransition saves only a changed draft, so an idle or already paused
        // recording is left as it is.
        activeChatId.value?.let { chatId -> applyRecordingTransition(chatId, pausedRecording) }
        val pausedDraftId = pausedRecording.draft.recordingDraftId
            ?.takeIf {
                pausedRecording.draft.state == ComposerRecordingState.PAUSED && preparingVoiceDraftId != it
            }
        // The chat id is captured now so the async failure handling checks against this chat, not
        // whichever is active later.
        val pausedChatId = activeChatId.value
        pausedDraftId?.let {
            viewModelScope.launch {
                val result = performRecorderOperation(ChatViewModelToggleMessageSelectionResultClosure3x1(this@ChatViewModel, it))
                if (
                    result is VoiceRecordingOperationResult.Rejected &&
                    pausedChatId != null &&
                    replaceRecordingIfCurrent(pausedChatId, it, ComposerRecordingDraft())
                ) {
                    showRecordingFailureIfCurrent(pausedChatId, result.failure, expectedDraftId = it)
                }
            }
        }
        // The new id is added after the recording pause is launched; the limit notice, if shown,
        // is cleared.
        selectedMessageLocalIds.value = selected + messageLocalId
        if (notice.value is ChatNotice.SelectionLimitReached) notice.value = null
    }

    /**
     * Empties the selection; only notices tied to selection actions are cleared.
     */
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

    /**
     * Reads the last uiState, so the action acts on what the screen shows; nothing happens without
     * a selection or when the action is disabled there.
     */
    fun requestSelectionAction(action: MessageSelectionAction) {
        val state = uiState.value
        if (state.selectedMessageCount == 0) return
        if (!state.selectionActions.isEnabled(action)) return
        when (action) {
            MessageSelectionAction.CANCEL_SEND -> cancelSelectedLocalSend(state)
            MessageSelectionAction.FORWARD -> {
                val sourceChatId = state.chatId ?: return
                // The ids are taken in timeline order, not the order the user selected them in.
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
                // Any earlier destination collection is cancelled so only one feeds the sheet;
                // each emitted list is handed on for the source chat.
                forwardDestinationsJob?.cancel()
                forwardDestinationsJob = viewModelScope.launch {
                    conversationRepository.observeShareDestinations(sourceChatId).collectLatest(
                        { destinations -> applySelectionDestinations(sourceChatId, destinations) },
                    )
                }
            }
            // Copying is not handled here.
            MessageSelectionAction.COPY -> Unit
            MessageSelectionAction.DELETE -> {
                // Deletion is reported as unavailable.
                notice.value = ChatNotice.SelectionActionUnavailable(action)
            }
        }
    }

    /**
     * Acts only when exactly one selected message is visible: singleOrNull returns null for none
     * and for more than one.
     */
    private fun cancelSelectedLocalSend(state: ChatUiState) {
        val targetChatId = state.chatId ?: return
        val target = state.messages.singleOrNull { it.localId in state.selectedMessageLocalIds } ?: return
        viewModelScope.launch {
            notice.value = null
            try {
                // Results are only reported while the same chat is still active.
                when (messageRepository.cancelLocalMessageSend(targetChatId, target.localId)) {
                    is CancelLocalMessageSendResult.Cancelled -> {
                        if (activeChatId.value == targetChatId) selectedMessageLocalIds.value = emptySet()
                    }
                    CancelLocalMessageSendResult.PendingActionExists -> {
                        if (activeChatId.value == targetChatId) notice.value = ChatNotice.MessageUndoInProgress
                    }
                    CancelLocalMessageSendResult.NotCancellable -> {
                        if (activeChatId.value == targetChatId) notice.value = ChatNotice.LocalSendCancellationUnavailable
                    }
                    CancelLocalMessageSendResult.SkippedUnauthenticated -> {
                        if (activeChatId.value == targetChatId) notice.value = ChatNotice.SignInRequired
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (activeChatId.value == targetChatId) {
                    notice.value = ChatNotice.Offline(error.message ?: error::class.java.simpleName)
                }
            }
        }
    }

    /**
     * Only the undo currently shown in uiState can be undone; any other actionId returns without a
     * call.
     */
    fun undoLocalMessageSend(actionId: String) {
        val pending = uiState.value.pendingMessageUndo ?: return
        if (pending.actionId != actionId) return
        val targetChatId = pending.chatId
        viewModelScope.launch {
            notice.value = null
            try {
                when (messageRepository.undoLocalMessageSend(actionId)) {
                    is UndoLocalMessageSendResult.Undone -> Unit
                    UndoLocalMessageSendResult.ExpiredOrMissing -> {
                        if (activeChatId.value == targetChatId) notice.value = ChatNotice.MessageUndoExpired
                    }
                    UndoLocalMessageSendResult.SkippedUnauthenticated -> {
                        if (activeChatId.value == targetChatId) notice.value = ChatNotice.SignInRequired
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (activeChatId.value == targetChatId) {
                    notice.value = ChatNotice.Offline(error.message ?: error::class.java.simpleName)
                }
            }
        }
    }

    /**
     * Returns true when the actionId is no longer the pending undo, as there is nothing left to
     * expire; otherwise it returns the repository's answer, or false when the call throws anything
     * but cancellation.
     */
    suspend fun expireLocalMessageSend(actionId: String): Boolean {
        val pending = uiState.value.pendingMessageUndo
        if (pending?.actionId != actionId) return true
        return try {
            messageRepository.expireLocalMessageSend(actionId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns true when the shown feedback no longer matches both ids; otherwise it returns the
     * repository result, or false on a non-cancellation exception.
     */
    suspend fun acknowledgeMessageUndoFeedback(actionId: String, presentationId: Long): Boolean {
        val feedback = uiState.value.messageUndoFeedback
        return if (feedback?.actionId != actionId || feedback.presentationId != presentationId) {
            true
        } else try {
            messageRepository.acknowledgeMessageUndoFeedback(actionId, presentationId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Ignored unless the sheet is open for this source chat. Example: source 3 and destinations
     * [5, 7, 5, 3] give [5, 7]; selected {7, 9} becomes {7}, and topic choices for chats no longer
     * listed are dropped.
     */
    fun applyForwardDestinations(
        sourceChatId: Long,
        destinations: List<ForwardDestinationUiModel>,
    ) {
        val current = forwardSheet.value
        if (!current.visible || current.sourceChatId != sourceChatId) return
        // The source chat is removed and duplicates collapse to their first entry.
        val safeDestinations = destinations.filter { it.chatId != sourceChatId }
            .distinctBy { it.chatId }
        val destinationIds = safeDestinations.mapTo(hashSetOf()) { it.chatId }
        val selected = current.selectedDestinationChatIds
            .filterTo(linkedSetOf()) { it in destinationIds }
        val selectedTopics = current.selectedTopicIdsByDestination.filter { (chatId, topicId) ->
            safeDestinations.any { it.chatId == chatId && it.topics.any { topic -> topic.topicId == topicId } }
        }
        forwardSheet.value = current.copy(
            destinations = safeDestinations,
            selectedDestinationChatIds = selected,
            selectedTopicIdsByDestination = selectedTopics,
            sendAttempted = false,
        )
    }

    /**
     * Only listed destinations can be toggled; deselecting a chat also drops its chosen topic.
     */
    fun selectForwardDestination(chatId: Long) {
        val current = forwardSheet.value
        if (!current.visible || current.destinations.none { it.chatId == chatId }) return
        val selected = current.selectedDestinationChatIds
        forwardSheet.value = if (chatId in selected) {
            current.copy(
                selectedDestinationChatIds = selected - chatId,
                selectedTopicIdsByDestination = current.selectedTopicIdsByDestination - chatId,
            )
        } else {
            current.copy(selectedDestinationChatIds = selected + chatId)
        }
    }

    /**
     * Clears both the chosen chats and their topics, keeping the destination list, search and
     * comment.
     */
    fun clearForwardDestinations() {
        val current = forwardSheet.value
        if (!current.visible) return
        forwardSheet.value = current.copy(
            selectedDestinationChatIds = emptySet(),
            selectedTopicIdsByDestination = emptyMap(),
        )
    }
    /**
     * Queries longer than 100 characters are cut to the first 100.
     */
    fun updateForwardSearchQuery(query: String) {
        val current = forwardSheet.value
        if (!current.visible) return
        forwardSheet.value = current.copy(searchQuery = query.take(100))
    }

    /**
     * The chat has to be listed and selected, and the topic has to belong to it; a second choice
     * for the same chat replaces the first.
     */
    fun selectForwardTopic(chatId: Long, topicId: String) {
        val current = forwardSheet.value
        val destination = current.destinations.firstOrNull { it.chatId == chatId } ?: return
        if (!current.visible || chatId !in current.selectedDestinationChatIds) return
        if (destination.topics.none { it.topicId == topicId }) return
        forwardSheet.value = current.copy(
            selectedTopicIdsByDestination =
                current.selectedTopicIdsByDestination + (chatId to topicId),
        )
    }

    /**
     * The comment is cut to ForwardSheetState.MAX_COMMENT_LENGTH characters.
     */
    fun updateForwardComment(comment: String) {
        val current = forwardSheet.value
        if (!current.visible) return
        forwardSheet.value = current.copy(comment = comment.take(ForwardSheetState.MAX_COMMENT_LENGTH))
    }

    /**
     * Stops the destination collection and resets the sheet to its default state; only a forward
     * notice is cleared.
     */
    fun dismissForwardSheet() {
        forwardDestinationsJob?.cancel()
        forwardDestinationsJob = null
        forwardSheet.value = ForwardSheetState()
        if (notice.value is ChatNotice.ForwardUnavailable) {
            notice.value = null
        }
    }

    fun confirmForward() {
        val sheet = forwardSheet.value
        // Every outcome other than slow mode, including Ready, reports forwarding as unavailable.
        when (val availability = ForwardSendPolicy.evaluate(sheet)) {
            is ForwardSendAvailability.SlowMode -> {
                // Slow mode reports the seconds left from the policy's evaluation of the sheet.
                notice.value = ChatNotice.SlowModeBlocked(availability.remainingSeconds)
            }
            ForwardSendAvailability.Ready,
            ForwardSendAvailability.CapabilityUntrusted,
            ForwardSendAvailability.ContractUnavailable,
            ForwardSendAvailability.DestinationUnavailable,
            ForwardSendAvailability.MissingTopic,
            ForwardSendAvailability.NoDestination,
            ForwardSendAvailability.NoMessages -> {
                notice.value = ChatNotice.ForwardUnavailable
            }
        }
    }

    /**
     * A snapshot for a chat other than the active one is ignored; an accepted one is evaluated at
     * once. The default time comes from SystemClock.elapsedRealtime, which counts from boot and is
     * not changed by wall-clock adjustments.
     */
    internal fun applySlowModeCapability(
        snapshot: SlowModeCapabilitySnapshot,
        elapsedRealtimeMillis: Long = SystemClock.elapsedRealtime(),
    ) {
        if (activeChatId.value != snapshot.chatId) return
        slowModeSnapshot = snapshot
        tickSlowMode(elapsedRealtimeMillis)
    }

    /**
     * Only slow-mode notices are cleared with the capability.
     */
    fun clearSlowModeCapability() {
        slowModeSnapshot = null
        slowModeUiState.value = null
        if (
            notice.value is ChatNotice.SlowModeBlocked ||
            notice.value is ChatNotice.SlowModeCapabilityUnavailable
        ) {
            notice.value = null
        }
    }

    /**
     * Without a stored snapshot this does nothing; each call re-evaluates the snapshot at the
     * given time, so the caller has to tick it for the countdown to move.
     */
    fun tickSlowMode(
        elapsedRealtimeMillis: Long = SystemClock.elapsedRealtime(),
    ) {
        val source = slowModeSnapshot ?: return
        slowModeUiState.value = SlowModePolicy.evaluate(source, elapsedRealtimeMillis)
    }

    /**
     * Builds a pager over every media-capable message in uiState's current order and opens it at
     * the tapped one. Each id is "message:" plus the local id, and the label is the renderer name
     * in lower case with underscores as spaces, so ALBUM becomes "album".
     */
    fun openMedia(messageLocalId: String) {
        val state = uiState.value
        val sourceMessage = state.messages.firstOrNull { it.localId == messageLocalId } ?: return
        if (!sourceMessage.renderer.supportsMediaViewer()) return

        val items = state.messages
            .filter { it.renderer.supportsMediaViewer() }
            .map { message ->
                MediaViewerItemUiModel(
                    mediaId = "message:${message.localId}",
                    sourceMessageLocalId = message.localId,
                    label = message.renderer.name.lowercase().replace('_', ' '),
                )
            }
        val initialIndex = items.indexOfFirst { it.sourceMessageLocalId == messageLocalId }
        if (initialIndex < 0) return

        // The pager's older and newer edges come from the server bounds of the loaded history
        // window; without a window both come from null.
        val pagerState = MediaPagerState(
            items = items,
            currentIndex = initialIndex,
            olderBoundary = state.historyWindow?.serverOlder
                .asMediaCollectionBoundary(),
            newerBoundary = state.historyWindow?.serverNewer
                .asMediaCollectionBoundary(),
        )
        mediaViewer.value = MediaViewerUiState(pager = pagerState)
        // Opening the viewer closes any composer input surface.
        inputSurface.value = ComposerInputSurface.NONE
        if (notice.value is ChatNotice.MediaAdjacentUnavailable) {
            notice.value = null
        }
    }

    /**
     * The transform policy computes the new zoom and pan; the gesture is then marked as a
     * transform, and any drag is reset so both do not act at once.
     */
    fun updateMediaTransform(
        zoomChange: Float,
        panX: Float,
        panY: Float,
        focalX: Float,
        focalY: Float,
    ) {
        val current = mediaViewer.value ?: return
        val next = MediaTransformPolicy.transform(
            current = current.transform,
            zoomChange = zoomChange,
            panX = panX,
            panY = panY,
            focalX = focalX,
            focalY = focalY,
        )
        mediaViewer.value = current.copy(
            transform = next.copy(gestureOwner = MediaGestureOwner.TRANSFORM),
            drag = MediaDragState(),
        )
    }

    /**
     * This and the following transform commands reset the drag state with every change.
     */
    fun doubleTapMedia(focalX: Float, focalY: Float) {
        val current = mediaViewer.value ?: return
        mediaViewer.value = current.copy(
            transform = MediaTransformPolicy.doubleTap(current.transform, focalX, focalY),
            drag = MediaDragState(),
        )
    }

    fun zoomInMedia() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = current.copy(
            transform = MediaTransformPolicy.zoomIn(current.transform),
            drag = MediaDragState(),
        )
    }

    /**
     * Zooming out ignores the current transform and takes the policy's default.
     */
    fun zoomOutMedia() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = current.copy(
            transform = MediaTransformPolicy.zoomOut(),
            drag = MediaDragState(),
        )
    }

    fun settleMediaTransform() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = current.copy(
            transform = MediaTransformPolicy.settle(current.transform),
            drag = MediaDragState(),
        )
    }

    /**
     * Gesture begin, drag and cancel return a full viewer state from the gesture policy, which
     * replaces the current one.
     */
    fun beginMediaGesture() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = MediaViewerGesturePolicy.begin(current)
    }

    fun updateMediaDrag(deltaXdp: Float, deltaYdp: Float) {
        val current = mediaViewer.value ?: return
        mediaViewer.value = MediaViewerGesturePolicy.drag(current, deltaXdp, deltaYdp)
    }

    /**
     * Releasing can keep the viewer, report an edge, or dismiss it; applyMediaGestureResult
     * handles each outcome.
     */
    fun releaseMediaGesture() {
        val current = mediaViewer.value ?: return
        applyMediaGestureResult(MediaViewerGesturePolicy.release(current))
    }

    fun cancelMediaGesture() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = MediaViewerGesturePolicy.cancel(current)
    }

    /**
     * Paging goes through the same result handling as releasing a gesture.
     */
    internal fun pageMedia(direction: MediaPageDirection) {
        val current = mediaViewer.value ?: return
        applyMediaGestureResult(MediaViewerGesturePolicy.page(current, direction))
    }

    /**
     * The grid shows the pager's items anchored on the current media; any drag is reset.
     */
    fun openMediaGrid() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = current.copy(
            drag = MediaDragState(),
            grid = MediaGridUiState(
                items = current.pager.items,
                anchorItemId = current.mediaId,
            ),
        )
    }

    fun closeMediaGrid() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = current.copy(grid = null)
    }

    /**
     * An unknown media id is ignored; a known one becomes the current page at the fit transform,
     * and the grid closes.
     */
    fun selectMediaFromGrid(mediaId: String) {
        val current = mediaViewer.value ?: return
        val index = current.pager.items.indexOfFirst { item -> item.mediaId == mediaId }.takeIf { it >= 0 }
            ?: return
        mediaViewer.value = current.copy(
            pager = current.pager.copy(currentIndex = index),
            transform = MediaTransformPolicy.fit(),
            drag = MediaDragState(),
            grid = null,
        )
    }

    /**
     * Pinch updates need the grid to be open; the grid policy computes the new grid state.
     */
    fun updateMediaGridPinch(
        cumulativeScale: Float,
        focalItemId: String,
        anchorOffsetPx: Int,
    ) {
        val current = mediaViewer.value ?: return
        val grid = current.grid ?: return
        mediaViewer.value = current.copy(
            grid = MediaGridPolicy.pinch(grid, cumulativeScale, focalItemId, anchorOffsetPx),
        )
    }

    fun settleMediaGridPinch() {
        val current = mediaViewer.value ?: return
        val grid = current.grid ?: return
        mediaViewer.value = current.copy(grid = MediaGridPolicy.settle(grid))
    }

    fun zoomInMediaGrid() {
        val current = mediaViewer.value ?: return
        val grid = current.grid ?: return
        mediaViewer.value = current.copy(grid = MediaGridPolicy.zoomIn(grid))
    }

    fun zoomOutMediaGrid() {
        val current = mediaViewer.value ?: return
        val grid = current.grid ?: return
        mediaViewer.value = current.copy(grid = MediaGridPolicy.zoomOut(grid))
    }

    /**
     * The button dismissal passes on the viewer's anchor so the timeline can return to where it
     * was.
     */
    fun dismissMedia() {
        val current = mediaViewer.value ?: return
        performMediaDismiss(
            MediaDismissCommand(current.mediaId, MediaDismissReason.BUTTON, current.restoreTimelineAnchor),
        )
    }

    /**
     * Applies a gesture result to the viewer: a new state, an edge that cannot load further, or a
     * dismissal.
     */
    private fun applyMediaGestureResult(result: MediaViewerGestureResult) {
        when (result) {
            is MediaViewerGestureResult.Updated -> mediaViewer.value = result.state
            is MediaViewerGestureResult.LoadAdjacent -> {
                // No lower layer loads media beyond the cached window, so the edge is reported.
                mediaViewer.value = result.state
                notice.value = ChatNotice.MediaAdjacentUnavailable
            }
            is MediaViewerGestureResult.Dismiss -> performMediaDismiss(result.command)
        }
    }

    /**
     * Closes the viewer and asks the timeline to restore its anchor under a fresh generation; an
     * edge notice is cleared too.
     */
    private fun performMediaDismiss(command: MediaDismissCommand) {
        mediaViewer.value = null
        if (notice.value is ChatNotice.MediaAdjacentUnavailable) notice.value = null
        viewportCommand.value = ChatViewportCommand.Restore(++targetGeneration, command.restoreTimelineAnchor)
    }

    /**
     * Falls back to the latest messages of the active chat when no request was made yet, and
     * returns when no chat is open.
     */
    fun retryHistory() {
        val intent = lastIntent ?: activeChatId.value?.let(HistoryLoadIntent::Latest) ?: return
        loadHistory(intent, ++targetGeneration, null, cancelCurrent = true)
    }

    /**
     * Loads the page before the oldest loaded index without cancelling anything; the anchor goes
     * to the viewport policy and gap repair.
     */
    fun loadOlder(anchor: MessageViewportAnchor) {
        if (loadingHistory.value) return
        val window = uiState.value.historyWindow ?: return
        val cursor = window.oldestChatIdx ?: return
        loadHistory(
            HistoryLoadIntent.Older(
                chatId = window.chatId,
                beforeChatIdx = cursor,
                threadScope = window.threadScope,
            ),
            ++targetGeneration,
            anchor,
            cancelCurrent = false,
        )
    }

    /**
     * Loads the page after the newest loaded index, the mirror of loadOlder.
     */
    fun loadNewer(anchor: MessageViewportAnchor) {
        if (loadingHistory.value) return
        val window = uiState.value.historyWindow ?: return
        val cursor = window.newestChatIdx ?: return
        loadHistory(
            HistoryLoadIntent.Newer(
                chatId = window.chatId,
                afterChatIdx = cursor,
                threadScope = window.threadScope,
            ),
            ++targetGeneration,
            anchor,
            cancelCurrent = false,
        )
    }

    /**
     * A stale generation from the screen leaves a newer command in place.
     */
    fun consumeViewportCommand(generation: Long) {
        if (viewportCommand.value?.generation == generation) {
            viewportCommand.value = null
        }
    }

    /**
     * Checks run in order: blank text, slow mode, an active recording, then a reply or edit draft;
     * onAccepted runs only after the repository accepts the text.
     */
    fun sendText(text: String, onAccepted: () -> Unit) {
        val chatId = activeChatId.value ?: return
        if (text.isBlank()) return
        if (rejectBlockedSlowMode()) return
        if (recordingDraft.value.state != ComposerRecordingState.IDLE) {
            notice.value = ChatNotice.RecordingSendUnavailable
            return
        }
        if (composerDraft.value.mode != ComposerDraftMode.STANDARD) {
            notice.value = ChatNotice.ContextSendUnavailable
            return
        }
        if (!sending.compareAndSet(false, true)) return
        viewModelScope.launch {
            notice.value = null
            try {
                // Slow mode is checked again because it may change before the coroutine runs;
                // returning here still passes through finally.
                if (rejectBlockedSlowMode()) return@launch
                messageRepository.sendText(chatId, text)
                val currentChatId = activeChatId.value
                val latestDraft = composerDraft.value
                // The composer moved on while sending: keep its content and only clear the sent chat's draft.
                if (currentChatId != chatId ||
                    latestDraft.text != text ||
                    latestDraft.mode != ComposerDraftMode.STANDARD
                ) {
                    // Both draftEdit writes land before the 300 ms debounce ends, so only the last
                    // one is saved that way; the sent chat's empty draft is therefore also saved
                    // directly.
                    if (currentChatId != chatId) {
                        draftEdit.value = DraftEdit(chatId, ComposerDraft())
                        if (currentChatId != null && latestDraft.text.isNotEmpty()) {
                            draftEdit.value = DraftEdit(currentChatId, latestDraft)
                        }
                        conversationRepository.saveComposerDraft(chatId, ComposerDraft())
                    }
                    onAccepted()
                    return@launch
                }
                // The composer still shows the text just sent, so it is cleared, saved both
                // through draftEdit and directly, and the timeline scrolls to the bottom under a
                // new generation.
                val cleared = ComposerDraft()
                draftEdit.value = DraftEdit(chatId, cleared)
                composerDraft.value = cleared
                conversationRepository.saveComposerDraft(chatId, cleared)
                viewportCommand.value = ChatViewportCommand.Bottom(++targetGeneration)
                onAccepted()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (activeChatId.value == chatId) {
                    notice.value = ChatNotice.Offline(error.message ?: error.javaClass.simpleName)
                }
            } finally {
                sending.value = false
            }
        }
    }

    /**
     * Blank ids and a missing chat are ignored; of the retry results only SkippedUnauthenticated
     * produces a notice.
     */
    fun retryFailedMessage(messageLocalId: String) {
        val chatId = activeChatId.value ?: return
        val localId = messageLocalId.takeIf(String::isNotBlank) ?: return
        viewModelScope.launch {
            notice.value = null
            try {
                when (messageRepository.retryFailedMessage(chatId, localId)) {
                    is MessageRetryResult.Queued,
                    MessageRetryResult.NotRetryable,
                    is MessageRetryResult.MediaPreparationFailed -> Unit
                    MessageRetryResult.SkippedUnauthenticated ->
                        if (activeChatId.value == chatId) notice.value = ChatNotice.SignInRequired
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (activeChatId.value == chatId) {
                    notice.value = ChatNotice.Offline(error.message ?: error::class.java.simpleName)
                }
            }
        }
    }

    /**
     * Runs one history request in a job. The result is applied only if its generation is still the
     * latest and the chat is unchanged; a stored result then sets the viewport and starts gap
     * repair.
     */
    private fun loadHistory(
        intent: HistoryLoadIntent,
        generation: Long,
        viewportAnchor: MessageViewportAnchor?,
        cancelCurrent: Boolean,
    ) {
        // Without cancelCurrent, a load already in progress wins and this request is dropped.
        if (loadingHistory.value && !cancelCurrent) return
        if (cancelCurrent) historyJob?.cancel()
        lastIntent = intent
        historyJob = viewModelScope.launch {
            var retryAfterSnapshotReset = false
            try {
                loadingHistory.value = true
                notice.value = null
                try {
                    // The request carries its generation so the repository can tag the results, as
                    // MissingTarget does.
                    val result = messageRepository.load(HistoryLoadRequest(intent, targetGeneration = generation))
                    // Stale results return silently; the finally block still runs.
                    if (generation != targetGeneration) return@launch
                    if (activeChatId.value != intent.chatId) return@launch
                    when (result) {
                        is HistoryLoadResult.Stored -> Unit
                        HistoryLoadResult.SkippedUnauthenticated -> notice.value = ChatNotice.SignInRequired
                        is HistoryLoadResult.Rejected -> {
                            notice.value = ChatNotice.ServerRejected(result.message)
                        }
                        is HistoryLoadResult.ContractRejected -> {
                            notice.value = ChatNotice.ServerRejected(result.message)
                        }
                        is HistoryLoadResult.ContractUpgradeRequired ->
                            notice.value = ChatNotice.HistoryContractUnavailable
                        is HistoryLoadResult.MissingTarget -> if (result.targetGeneration == targetGeneration) {
                            notice.value = ChatNotice.MissingTarget(result.target.reason.name)
                            viewportCommand.value = HistoryViewportPolicy.commandFor(
                                result = result,
                                intent = intent,
                                requestGeneration = generation,
                                currentGeneration = targetGeneration,
                                anchor = viewportAnchor,
                            )
                        }
                        is HistoryLoadResult.SnapshotRestartRequired -> {
                            notice.value = ChatNotice.HistorySnapshotRestarted
                            // A restart is requested only if the chat did not change; it runs
                            // after the finally block below.
                            retryAfterSnapshotReset = activeChatId.value == intent.chatId
                        }
                    }
                    if (result is HistoryLoadResult.Stored) {
                        viewportCommand.value = HistoryViewportPolicy.commandFor(
                            result = result,
                            intent = intent,
                            requestGeneration = generation,
                            currentGeneration = targetGeneration,
                            anchor = viewportAnchor,
                        )
                        scheduleGapRepair(intent, viewportAnchor)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (generation == targetGeneration && activeChatId.value == intent.chatId) {
                        notice.value = ChatNotice.Offline(error.message ?: error::class.java.simpleName)
                    }
                }
            } finally {
                // Only a job that was not cancelled clears the spinner; a cancelled older job must
                // not hide the loading flag owned by its replacement.
                if (isActive) {
                    loadingHistory.value = false
                }
            }
            // The loading flag is already false here, so the nested call passes the guard that
            // would otherwise drop it. The restart loads the latest messages in the same thread
            // scope under a new generation and keeps the anchor.
            if (retryAfterSnapshotReset && generation == targetGeneration) {
                targetGeneration += 1
                loadHistory(
                    intent = HistoryLoadIntent.Latest(intent.chatId, intent.threadScope),
                    generation = targetGeneration,
                    viewportAnchor = viewportAnchor,
                    cancelCurrent = false,
                )
            }
        }
    }

    /**
     * Only one repair runs at a time; a request made while one is active is dropped.
     */
    private fun scheduleGapRepair(intent: HistoryLoadIntent, viewportAnchor: MessageViewportAnchor?) {
        if (gapRepairJob?.isActive == true) return
        // The anchor's chat index wins when its message is visible; otherwise the intent supplies
        // it. Example: AroundUnread with readChatIdx 41 repairs around 42.
        val anchorIndex = viewportAnchor?.localId?.let { localId ->
            uiState.value.messages
                .firstOrNull { it.localId == localId }
                ?.chatIdx
        }
        val viewportIdx = anchorIndex ?: when (intent) {
            is HistoryLoadIntent.Latest -> null
            is HistoryLoadIntent.Older -> intent.beforeChatIdx
            is HistoryLoadIntent.Newer -> intent.afterChatIdx
            is HistoryLoadIntent.AroundUnread -> intent.readChatIdx + 1
            is HistoryLoadIntent.AroundMessage -> intent.chatIdx
            is HistoryLoadIntent.AroundDate -> null
        }
        // Failures are swallowed here, so a failed repair never shows a notice or affects history
        // loading.
        gapRepairJob = viewModelScope.launch {
            try {
                messageRepository.repairGaps(
                    chatId = intent.chatId,
                    threadScope = intent.threadScope,
                    viewportChatIdx = viewportIdx,
                    1,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Gap repair failures are ignored.
            }
        }
    }

    /**
     * The preview collapses runs of whitespace, trims and cuts the text; for example "
     * hi\n\nthere " becomes "hi there". Blank text falls back to "Media album" for albums and
     * "Message" for others. The IME surface is opened and the draft saved through the debounced
     * path.
     */
    private fun setComposerContext(
        messageLocalId: String?,
        mode: ComposerDraftMode,
        isAllowed: (MessageUiModel) -> Boolean,
    ) {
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
                ?.take(ComposerDraft.MAX_PREVIEW_LENGTH)
                ?.takeIf { preview -> preview.isNotBlank() }
                ?: if (message.renderer == MessageRenderer.ALBUM) "Media album" else "Message",
        )
        composerDraft.value = nextDraft
        inputSurface.value = ComposerInputSurface.IME
        draftEdit.value = DraftEdit(chatId = chatId, draft = nextDraft)
    }

    /**
     * Only the transition's draft is used, and it is saved only when it differs from the current
     * one.
     */
    private fun applyRecordingTransition(chatId: Long, transition: ComposerRecordingTransition) {
        if (transition.draft != recordingDraft.value) {
            persistRecordingDraft(chatId, transition.draft)
        }
    }

    /**
     * Events for a draft other than the one shown are ignored. An interruption or reaching the
     * limit pauses the draft and keeps the larger elapsed time, capped at one day; a failure
     * clears the draft.
     */
    internal fun handleVoiceRecorderEvent(event: VoiceRecorderEvent) {
        val chatId = activeChatId.value ?: return
        val current = recordingDraft.value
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
                persistRecordingDraft(chatId, ComposerRecordingDraft())
                showRecordingFailureIfCurrent(chatId, event.failure)
            }
        }
    }

    /**
     * The failure is shown only when the draft was still current and has been reset to idle.
     */
    private fun rejectRecordingStart(
        chatId: Long,
        draftId: String?,
        failure: VoiceRecordingFailure,
    ) {
        if (replaceRecordingIfCurrent(chatId, draftId, ComposerRecordingDraft())) {
            showRecordingFailureIfCurrent(chatId, failure, draftId)
        }
    }

    /**
     * Both the chat and the draft id have to match; a null id matches only a draft that has none.
     * Returns whether the replacement was saved.
     */
    private fun replaceRecordingIfCurrent(
        chatId: Long,
        draftId: String?,
        replacement: ComposerRecordingDraft,
    ): Boolean {
        if (activeChatId.value != chatId ||
            recordingDraft.value.recordingDraftId != draftId
        ) {
            return false
        }
        persistRecordingDraft(chatId, replacement)
        return true
    }

    /**
     * Returns true whenever the chat and draft still match, even with nothing to save. Elapsed
     * time never drops: current 12,000 ms with recorder 11,500 ms stays 12,000.
     */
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
        val boundedElapsed = maxOf(current.elapsedMillis, elapsedMillis)
            .coerceAtMost(86_400_000L)
        if (boundedElapsed != current.elapsedMillis) {
            persistRecordingDraft(chatId, current.copy(elapsedMillis = boundedElapsed))
        }
        return true
    }

    /**
     * The notice is suppressed only when both draft ids are known and differ; an idle draft with
     * no id still shows it. Missing account and permission failures map to their own notices.
     */
    private fun showRecordingFailureIfCurrent(
        chatId: Long,
        failure: VoiceRecordingFailure,
        expectedDraftId: String? = null,
    ) {
        if (activeChatId.value != chatId) return
        val currentDraftId = recordingDraft.value.recordingDraftId
        if (expectedDraftId != null && currentDraftId != null && currentDraftId != expectedDraftId) return
        notice.value = when (failure) {
            VoiceRecordingFailure.NO_ACTIVE_ACCOUNT -> ChatNotice.SignInRequired
            VoiceRecordingFailure.PERMISSION_REQUIRED -> ChatNotice.RecordingPermissionDenied
            else -> ChatNotice.RecordingUnavailable(failure)
        }
    }

    /**
     * Holds the recorder mutex for the whole command. Any exception except cancellation becomes an
     * UNKNOWN_LOCAL rejection; cancellation still releases the mutex through withLock.
     */
    private suspend fun performRecorderOperation(
        block: suspend () -> VoiceRecordingOperationResult,
    ): VoiceRecordingOperationResult {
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

    /**
     * The same guard as performRecorderOperation, for the finish command and its own result type.
     */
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

    /**
     * Marks the chat as edited, updates the visible draft, then queues the save; if the channel
     * refuses the update, error throws IllegalStateException after the state has already changed.
     */
    private fun persistRecordingDraft(chatId: Long, draft: ComposerRecordingDraft) {
        recordingEditedChatId = chatId
        recordingDraft.value = draft
        if (!recordingEdits.trySend(RecordingEdit(chatId, draft)).isSuccess) {
            error("Recording draft persistence queue rejected an update")
        }
    }

    /**
     * Returns true and sets a notice when slow mode blocks sending: a countdown shows the seconds
     * left, any other reason reports the capability as unavailable.
     */
    private fun rejectBlockedSlowMode(): Boolean {
        val slowMode = slowModeUiState.value ?: return false
        if (!slowMode.blocksSend) return false
        notice.value = if (slowMode.blockReason == SlowModeBlockReason.COUNTDOWN) {
            ChatNotice.SlowModeBlocked(slowMode.remainingSeconds)
        } else {
            ChatNotice.SlowModeCapabilityUnavailable
        }
        return true
    }

    /**
     * A composer draft waiting to be saved, tagged with the chat it belongs to.
     */
    internal data class DraftEdit(
        val chatId: Long,
        val draft: ComposerDraft,
    )

    /**
     * Pairs a timeline with the chat id it was loaded for.
     */
    internal data class ScopedTimeline(
        val chatId: Long,
        val timeline: MessageTimeline,
    )

    /**
     * A recording draft queued for saving, tagged with its chat so a late save still goes to the
     * right conversation.
     */
    internal data class RecordingEdit(
        val chatId: Long,
        val draft: ComposerRecordingDraft,
    )

    /**
     * The value produced by the interaction stage of the state pipeline.
     */
    internal data class InteractionState(
        val selectedMessageLocalIds: Set<String>,
        val slowMode: SlowModeUiState?,
        val forwardSheet: ForwardSheetState,
        val mediaViewer: MediaViewerUiState?,
    )

    /**
     * Pending undo and feedback, tagged with the chat they were observed for.
     */
    internal data class ScopedMessageUndoState(
        val chatId: Long,
        val pending: PendingMessageUndo?,
        val feedback: MessageUndoFeedback?,
    )

    /**
     * The value produced by the composer stage of the state pipeline.
     */
    internal data class ComposerState(
        val draft: ComposerDraft,
        val inputSurface: ComposerInputSurface,
        val recordingDraft: ComposerRecordingDraft,
        val recordingCancelProgress: Float,
    )

    /**
     * The flattened result of the content stage: the chat id, timeline, composer and interaction
     * fields and the undo pair.
     */
    internal data class ChatContent(
        val chatId: Long?,
        val timeline: MessageTimeline,
        val draft: ComposerDraft,
        val inputSurface: ComposerInputSurface,
        val recordingDraft: ComposerRecordingDraft,
        val recordingCancelProgress: Float,
        val selectedMessageLocalIds: Set<String>,
        val slowMode: SlowModeUiState?,
        val forwardSheet: ForwardSheetState,
        val mediaViewer: MediaViewerUiState?,
        val pendingUndo: PendingMessageUndo?,
        val undoFeedback: MessageUndoFeedback?,
    ) {
        /**
         * Read-only aliases for the undo fields under the names ChatUiState uses.
         */
        val pendingMessageUndo: PendingMessageUndo? get() = pendingUndo
        val messageUndoFeedback: MessageUndoFeedback? get() = undoFeedback
    }

    private companion object {
        // Quiet period before a composer draft edit is written to storage.
        const val DRAFT_SAVE_DEBOUNCE_MILLIS = 300L
        /**
         * How long uiState keeps its upstream flows alive after the last collector leaves.
         */
        const val STATE_STOP_TIMEOUT_MILLIS = 5_000L
    }
}

/** The timeline as the screen state is built from it. */
internal typealias ChatTimelineState = MessageTimeline

/** The undo bar's state: the pending undo and the feedback of the last one. */
internal data class MessageUndoUiState(
    val pending: PendingMessageUndo?,
    val feedback: MessageUndoFeedback?,
)

/** Null when there is neither a pending undo nor feedback to show. */
internal fun messageUndoState(
    pendingUndo: PendingMessageUndo?,
    undoFeedback: MessageUndoFeedback?,
): MessageUndoUiState? =
    if (pendingUndo == null && undoFeedback == null) null else MessageUndoUiState(pendingUndo, undoFeedback)
