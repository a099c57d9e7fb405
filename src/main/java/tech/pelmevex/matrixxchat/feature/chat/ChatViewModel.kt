package tech.pelmevex.matrixxchat.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import tech.pelmevex.matrixxchat.core.data.ConversationRepository
import tech.pelmevex.matrixxchat.core.data.LocalVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.MessageRepository
import tech.pelmevex.matrixxchat.core.data.NoActiveAccountVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.VoiceRecorderEvent
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent

class ChatViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val conversationRepository: ConversationRepository,
    private val voiceRecorder: LocalVoiceRecorder = NoActiveAccountVoiceRecorder,
) : ViewModel() {
    /**
     * This stays null until open is called. Flows built on it emit nothing before then.
     */
    private val activeChatId = MutableStateFlow<Long?>(null)
    private val loadingHistory = MutableStateFlow(false)
    private val sending = MutableStateFlow(false)
    private val notice = MutableStateFlow<ChatNotice?>(null)
    private val viewportCommand = MutableStateFlow<ChatViewportCommand?>(null)
    private val composerDraft = MutableStateFlow(ComposerDraft())
    private val inputSurface = MutableStateFlow(ComposerInputSurface.NONE)
    private val recordingDraft = MutableStateFlow(ComposerRecordingDraft())
    private val recordingCancelProgress = MutableStateFlow(0f)
    private val selectedMessageLocalIds = MutableStateFlow<Set<String>>(emptySet())
    private val slowModeUiState = MutableStateFlow<SlowModeUiState?>(null)
    private val forwardSheet = MutableStateFlow(ForwardSheetState())
    private val mediaViewer = MutableStateFlow<MediaViewerUiState?>(null)
    private val draftEdit = MutableStateFlow<DraftEdit?>(null)
    private val recordingEdits = Channel<RecordingEdit>(Channel.UNLIMITED)
    private val recordingCommandMutex = Mutex()
    /**
     * A repeated chat id is ignored, and switching chats cancels the previous chat's combined
     * repository flows. The timeline therefore always carries the chat id it was built for.
     */
    private val timeline = activeChatId
        .filterNotNull()
        .distinctUntilChanged()
        .flatMapLatest { chatId ->
            combine(
                messageRepository.messages(chatId),
                messageRepository.historyGaps(chatId),
                messageRepository.canLoadOlder(chatId),
                messageRepository.canLoadNewer(chatId),
            ) { messages, gaps, canLoadOlder, canLoadNewer ->
                ScopedTimeline(chatId, messages, gaps, canLoadOlder, canLoadNewer)
            }
        }
    /**
     * Undo availability is tagged with its chat id, so a value left over from a previous chat can
     * be told apart.
     */
    private val messageUndoState = activeChatId
        .filterNotNull()
        .distinctUntilChanged()
        .flatMapLatest { chatId ->
            messageRepository.messageUndo(chatId).map { undoState ->
                ScopedMessageUndoState(
                    chatId = chatId,
                    hasUndoableAction = undoState.isPresent,
                )
            }
        }
    private val composerState = combine(
        composerDraft,
        inputSurface,
        recordingDraft,
        recordingCancelProgress,
    ) { draft, surface, recording, cancelProgress ->
        ComposerState(
            draft = draft,
            inputSurface = surface,
            recording = recording,
            recordingCancelProgress = cancelProgress,
        )
    }
    private val interactionState = combine(
        selectedMessageLocalIds,
        slowModeUiState,
        forwardSheet,
        mediaViewer,
    ) { selectedIds, slowMode, forward, viewer ->
        InteractionState(
            selectedMessageIds = selectedIds,
            slowMode = slowMode,
            forward = forward,
            mediaViewer = viewer,
        )
    }
    /**
     * The chat id is combined with the timeline. The timeline lags on a switch, so the id and the
     * timeline's own id can differ for a moment.
     */
    private val chatContent = combine(
        activeChatId,
        timeline,
        composerState,
        interactionState,
        messageUndoState,
    ) { chatId, scopedTimeline, composer, interaction, messageUndo ->
        ChatContent(
            chatId = chatId,
            timeline = scopedTimeline,
            composer = composer,
            interaction = interaction,
            messageUndo = messageUndo,
        )
    }
    private var lastIntent: HistoryLoadIntent? = null
    private var historyJob: Job? = null
    private var gapRepairJob: Job? = null
    private var targetGeneration = 0L
    private var recordingEditedChatId: Long? = null
    private var preparingVoiceDraftId: String? = null
    private var slowModeSnapshot: SlowModeCapabilitySnapshot? = null
    private var forwardDestinationsJob: Job? = null
    /**
     * The loading flag feeds both the history and the latest indicators. Upstream flows stay
     * collected for 5 s after the last subscriber leaves, so a quick reconfiguration does not
     * restart them.
     */
    val uiState = combine(
        chatContent,
        loadingHistory,
        sending,
        notice,
        viewportCommand,
    ) { content, isLoadingHistory, isSending, currentNotice, currentViewportCommand ->
        ChatUiState(
            chatId = content.chatId,
            isLoadingHistory = isLoadingHistory,
            isLoadingLatest = isLoadingHistory,
            canLoadOlder = content.canLoadOlder,
            canLoadNewer = content.canLoadNewer,
            isSending = isSending,
            messages = content.messages,
            historyGaps = content.historyGaps,
            composerDraft = content.composerDraft,
            inputSurface = content.inputSurface,
            recordingDraft = content.recordingDraft,
            recordingCancelProgress = content.recordingCancelProgress,
            canUndoMessageChange = content.canUndoMessageChange,
            selectedLocalEventIds = content.selectedLocalEventIds,
            selectedMessages = content.selectedMessages,
            selectedSummary = content.selectedSummary,
            slowMode = content.slowMode,
            forwardSheet = content.forwardSheet,
            mediaViewer = content.mediaViewer,
            notice = currentNotice,
            viewportCommand = currentViewportCommand,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ChatUiState(),
    )

    init {
        viewModelScope.launch {
            voiceRecorder.events.collect { event ->
                when (event) {
                    is VoiceRecorderEvent.CaptureFailure -> {
                        // Draft state is reset only when the failed owner is among the event's
                        // drafts. The cancel progress is cleared in every case.
                        if (event.drafts.contains(event.ownerDraftId)) {
                            preparingVoiceDraftId = null
                            composerDraft.update { draft -> draft.detaching(event.ownerDraftId) }
                            recordingDraft.value = ComposerRecordingDraft()
                        }
                        recordingCancelProgress.value = 0f
                        // The notice and surface reset apply only to the chat still on screen. A
                        // failure from a chat that is no longer open changes nothing the user
                        // sees.
                        if (activeChatId.value == event.chatId) {
                            inputSurface.value = ComposerInputSurface.NONE
                            notice.value = ChatNotice.RecordingFailed
                        }
                    }
                    is VoiceRecorderEvent.RemoteCleanupFailure -> {
                        preparingVoiceDraftId = null
                        composerDraft.update { draft -> draft.detaching(event.ownerDraftId) }
                        recordingDraft.value = ComposerRecordingDraft()
                        // After the draft is detached, it is persisted again only if it still
                        // lists the failed owner id. A draft that no longer refers to it is left
                        // unsaved.
                        composerDraft.value
                            .takeIf { draft ->
                                draft.pendingAttachmentIds.contains(event.ownerDraftId)
                            }
                            ?.let(::requestDraftPersistence)
                        recordingCancelProgress.value = 0f
                        if (activeChatId.value == event.chatId) {
                            inputSurface.value = ComposerInputSurface.NONE
                            notice.value = ChatNotice.RecordingFailed
                        }
                    }
                }
            }
        }

        viewModelScope.launch {
            draftEdit
                .filterNotNull()
                .debounce(DRAFT_SAVE_DEBOUNCE_MILLIS)
                .collectLatest { edit ->
                    try {
                        conversationRepository.saveDraft(edit.chatId, edit.text)
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (_: Exception) {
                        if (activeChatId.value == edit.chatId) {
                            notice.value = ChatNotice.Offline("Couldn't save draft.")
                        }
                    }
                    val draft = composerDraft.value
                    // Attachments are detached only once no current draft still lists them, so an
                    // id re-added after this edit was queued is kept. The repository is also asked
                    // first, so ids already detached are not sent again.
                    if (
                        edit.pendingAttachmentIds.none(draft.pendingAttachmentIds::contains) &&
                        messageRepository.hasUndetachedDraftAttachments(
                            edit.chatId,
                            edit.pendingAttachmentIds,
                        )
                    ) {
                        try {
                            messageRepository.detachDraftAttachments(edit.chatId, edit.pendingAttachmentIds)
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (_: Exception) {
                            if (activeChatId.value == edit.chatId) {
                                notice.value = ChatNotice.Offline("Couldn't remove draft attachment.")
                            }
                        }
                    }
                }
        }

        viewModelScope.launch {
            // Recording drafts are saved one at a time in the order they were queued. The channel
            // is unlimited, so a sender never suspends, and a slow save only delays later ones.
            for (edit in recordingEdits) {
                try {
                    conversationRepository.saveRecordingDraft(
                        chatId = edit.chatId,
                        draft = edit.draft,
                    )
                } catch (failure: CancellationException) {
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
     * A plain open always starts from the latest history position.
     */
    fun open(chatId: Long) {
        open(HistoryLoadIntent.Latest(chatId))
    }

    private companion object {
        // Quiet period before a composer draft edit is written to storage.
        const val DRAFT_SAVE_DEBOUNCE_MILLIS = 300L
    }
}
