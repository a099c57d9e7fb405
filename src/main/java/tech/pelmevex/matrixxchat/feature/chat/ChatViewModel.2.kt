package tech.pelmevex.matrixxchat.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.core.data.ConversationRepository
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent
import tech.pelmevex.matrixxchat.core.model.MessageRenderer

class ChatViewModel(
    internal val conversationRepository: ConversationRepository,
) : ViewModel() {
    private val activeChatId = MutableStateFlow<Long?>(null)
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
    val uiState: StateFlow<ChatUiState>

    private var targetGeneration = 0L
    private var gapRepairJob: Job? = null
    private var forwardDestinationsJob: Job? = null
    private var slowModeSnapshot: SlowModeCapabilitySnapshot? = null
    private var preparingVoiceDraftId: String? = null
    private var recordingEditedChatId: Long? = null

    fun open(intent: HistoryLoadIntent) {
        require(intent.chatId > 0) { "chatId must be positive" }
        // Each open call gets a newer generation than any before it, so history work started by an
        // earlier call carries an older value than the current one.
        targetGeneration += 1
        val generation = targetGeneration
        val chatChanged = activeChatId.value != intent.chatId
        if (chatChanged) {
            val abandonedRecording = recordingDraft.value.takeIf {
                it.state != ComposerRecordingState.IDLE
            }
            val abandonedChatId = activeChatId.value
            if (abandonedRecording != null && abandonedChatId != null) {
                val draftId = requireNotNull(abandonedRecording.recordingDraftId)
                // The channel is UNLIMITED, so trySend fails only if the channel is closed. The
                // abandoned chat is queued an empty recording draft so its stored recording state
                // is cleared.
                check(recordingEdits.trySend(RecordingEdit(abandonedChatId, ComposerRecordingDraft())).isSuccess) {
                    "Recording draft persistence queue rejected chat-switch cleanup"
                }
                // A draft that is still being prepared is not discarded here.
                if (preparingVoiceDraftId != draftId) {
                    viewModelScope.launch {
                        performRecorderOperation(ChatViewModelOpenClosure3x1(this@ChatViewModel, draftId))
                    }
                }
            }
            // Jobs from the previous chat are cancelled, so their results cannot land in the new
            // chat's state.
            gapRepairJob?.cancel()
            gapRepairJob = null
            forwardDestinationsJob?.cancel()
            forwardDestinationsJob = null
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
        // This is set after the reset above, so per-chat state is already cleared when the new
        // chat becomes active.
        activeChatId.value = intent.chatId
        viewportCommand.value = null
        notice.value = null
        if (chatChanged) {
            viewModelScope.launch {
                val conversation = conversationRepository.observeConversation(intent.chatId).first()
                // Both checks run after the suspending read. If another chat was opened meanwhile,
                // or the user already typed (draftEdit set), the stored draft must not overwrite
                // the newer state.
                if (activeChatId.value == intent.chatId && draftEdit.value == null) {
                    composerDraft.value = conversation?.composerDraft ?: ComposerDraft()
                }
                // Skips the restore when this chat's recording draft was edited after the switch,
                // so the stored copy cannot replace the fresher one.
                if (activeChatId.value == intent.chatId && recordingEditedChatId != intent.chatId) {
                    val restoredRecordingDraft = conversation?.recordingDraft ?: ComposerRecordingDraft()
                    recordingDraft.value = restoredRecordingDraft
                    if (restoredRecordingDraft.state != ComposerRecordingState.IDLE) {
                        // A non-idle recording draft restored from storage is queued again, so it
                        // stays the persisted state for this chat.
                        recordingEdits.send(RecordingEdit(intent.chatId, restoredRecordingDraft))
                    }
                }
            }
        }
        loadHistory(intent, generation, null, true)
    }

    fun updateDraft(text: String) {
        val chatId = activeChatId.value ?: return
        // Text edits are ignored while a recording is not idle, so the typed text cannot diverge
        // from the recording draft.
        if (recordingDraft.value.state != ComposerRecordingState.IDLE) return
        // Text is capped at 10000 characters. For example, a 12000-character paste keeps only the
        // first 10000.
        val accepted = text.take(10000)
        val updated = composerDraft.value.copy(text = accepted)
        composerDraft.value = updated
        draftEdit.value = DraftEdit(chatId, updated)
    }

    fun replyToMessage(messageLocalId: String) {
        setComposerContext(messageLocalId, ComposerDraftMode.REPLY) { it.replyAvailable }
    }

    fun replyToAlbumTile(messageLocalId: String, pressedTileIndex: Int) {
        val message = uiState.value.messages.firstOrNull { it.localId == messageLocalId } ?: return
        val itemCount = message.albumItemCount ?: return
        // The pressed tile must be an existing index. For example, with 4 items only 0 to 3 are
        // accepted.
        if (message.renderer != MessageRenderer.ALBUM || pressedTileIndex !in 0 until itemCount) return
        setComposerContext(messageLocalId, ComposerDraftMode.REPLY) {
            it.replyAvailable && it.renderer == MessageRenderer.ALBUM
        }
    }

    fun editMessage(messageLocalId: String) {
        setComposerContext(messageLocalId, ComposerDraftMode.EDIT) { it.editAvailable }
    }

    fun dismissComposerContext() {
        val chatId = activeChatId.value ?: return
        // Only the text is kept. The reply or edit mode and its target go back to ComposerDraft
        // defaults.
        val updated = ComposerDraft(text = composerDraft.value.text)
        composerDraft.value = updated
        draftEdit.value = DraftEdit(chatId, updated)
    }

    fun setInputSurface(surface: ComposerInputSurface) {
        // The input surface is locked while there is no active chat or while a recording is not
        // idle.
        if (activeChatId.value == null || recordingDraft.value.state != ComposerRecordingState.IDLE) return
        inputSurface.value = ComposerInputSurfacePolicy.switch(
            current = inputSurface.value,
            selected = surface,
        ).surface
    }

}
