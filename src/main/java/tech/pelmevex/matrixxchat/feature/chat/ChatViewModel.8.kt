package tech.pelmevex.matrixxchat.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.core.data.ConversationRepository
import tech.pelmevex.matrixxchat.core.data.MessageRepository
import tech.pelmevex.matrixxchat.core.model.ComposerDraft
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent
import tech.pelmevex.matrixxchat.core.model.HistoryWindow

class ChatViewModel(
    private val appRepository: AppRepository,
    private val messageRepository: MessageRepository,
    private val conversationRepository: ConversationRepository,
) : ViewModel() {
    private var lastIntent: HistoryLoadIntent? = null
    private var targetGeneration = 0L
    private val activeChatId = MutableStateFlow<Long?>(null)
    private val loadingHistory = MutableStateFlow(false)
    private val sending = MutableStateFlow(false)
    private val notice = MutableStateFlow<ChatNotice?>(null)
    private val viewportCommand = MutableStateFlow<ChatViewportCommand?>(null)
    private val composerDraft = MutableStateFlow(ComposerDraft())
    private val recordingDraft = MutableStateFlow(ComposerRecordingDraft())
    private val mediaViewer = MutableStateFlow<MediaViewerUiState?>(null)
    private val draftEdit = MutableStateFlow<DraftEdit?>(null)
    private val uiState: StateFlow<ChatUiState> = combine(
        activeChatId,
        appRepository.chatScreen,
        composerDraft,
        recordingDraft,
        appRepository.networkState,
    ) { chatId, screen, draft, recording, network ->
        if (chatId == null) {
            return@combine ChatUiState()
        }
        // Non-standard composer modes are hidden from the screen state and replaced by an empty
        // draft.
        val composer = draft.takeIf { it.mode == ComposerDraftMode.STANDARD }
            ?: ComposerDraft()
        val screenAuthor = screen?.messages
            ?.firstNotNullOfOrNull {
                (it as? TimelineMessageUiItem)?.authorDisplayName?.takeIf(String::isNotBlank)
            }
        val snapshot = appRepository.chatSummaries.value.firstOrNull { it.id == chatId }
        // Title fallback order: screen title, then the cached summary title, then the first
        // non-blank author name, then the numeric chat id, so the title is never empty.
        val title = screen?.title?.takeIf { it.isNotBlank() }
            ?: snapshot?.title?.takeIf { it.isNotBlank() }
            ?: screenAuthor
            ?: chatId.toString()

        ChatUiState(
            chatId = chatId,
            title = title,
            historyWindow = screen?.historyWindow,
            slowMode = screen?.slowMode ?: snapshot?.slowMode,
            messages = screen?.messages.orEmpty(),
            composerDraft = composer,
            recordingDraft = recording,
            loadingHistory = loadingHistory.value,
            olderBoundaryVisible = screen?.historyWindow?.olderAvailability == HistoryAvailability.BEGINNING,
            newerBoundaryVisible = screen?.historyWindow?.newerAvailability == HistoryAvailability.LATEST,
            canRetryHistory = screen?.historyWindow != null ||
                activeChatId.value != null,
            networkState = network,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ChatUiState(),
    )

    fun releaseMediaGesture() {
        val current = mediaViewer.value ?: return
        applyMediaGestureResult(MediaViewerGesturePolicy.release(current))
    }

    fun cancelMediaGesture() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = MediaViewerGesturePolicy.cancel(current)
    }

    fun pageMedia(direction: MediaPageDirection) {
        val current = mediaViewer.value ?: return
        applyMediaGestureResult(MediaViewerGesturePolicy.page(current, direction))
    }

    fun openMediaGrid() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = current.copy(
            drag = MediaDragState(),
            grid = MediaGridUiState(
                items = current.pager.items,
                currentMediaId = current.mediaId,
            ),
        )
    }

    fun closeMediaGrid() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = current.copy(grid = null)
    }

    fun selectMediaFromGrid(mediaId: String) {
        val current = mediaViewer.value ?: return
        // An id not in the pager leaves the viewer unchanged.
        val index = current.pager.items.indexOfFirst { item -> item.mediaId == mediaId }.takeIf { it >= 0 }
            ?: return
        mediaViewer.value = current.copy(
            pager = current.pager.copy(pageIndex = index),
            transform = MediaTransformPolicy.fit(),
            drag = MediaDragState(),
            grid = null,
        )
    }

    fun updateMediaGridPinch(
        cumulativeScale: Float,
        focalItemId: String,
        anchorOffsetPx: Int,
    ) {
        val current = mediaViewer.value ?: return
        // Grid gestures do nothing unless the grid is open.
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

    fun dismissMedia() {
        val current = mediaViewer.value ?: return
        performMediaDismiss(
            MediaDismissCommand(current.mediaId, MediaDismissReason.BUTTON, current.restoreTimelineAnchor),
        )
    }

    fun retryHistory() {
        // A retry repeats the last history request, falling back to loading the latest page of the
        // active chat; with neither, nothing happens.
        val intent = lastIntent ?: activeChatId.value?.let(HistoryLoadIntent::Latest) ?: return
        // Bumping the generation marks any result still arriving for an older request as outdated,
        // and cancelCurrent stops that request.
        loadHistory(intent, ++targetGeneration, null, cancelCurrent = true)
    }

    fun loadOlder(anchor: MessageViewportAnchor) {
        // Paging is skipped while any history load is running, so scrolling can't stack older or
        // newer requests; unlike retry, these never cancel the current load.
        if (loadingHistory.value) return
        val window = uiState.value.historyWindow ?: return
        // A null cursor means there is no known edge on that side, so there is nothing to page
        // from.
        val cursor = window.oldestChatIdx ?: return
        loadHistory(
            HistoryLoadIntent.Older(
                chatId = window.chatId,
                cursor = cursor,
                threadScope = window.threadScope,
            ),
            ++targetGeneration,
            anchor,
            cancelCurrent = false,
        )
    }

    fun loadNewer(anchor: MessageViewportAnchor) {
        if (loadingHistory.value) return
        val window = uiState.value.historyWindow ?: return
        val cursor = window.newestChatIdx ?: return
        loadHistory(
            HistoryLoadIntent.Newer(
                chatId = window.chatId,
                cursor = cursor,
                threadScope = window.threadScope,
            ),
            ++targetGeneration,
            anchor,
            cancelCurrent = false,
        )
    }

    /**
     * Only the command carrying this generation is consumed; a command issued after the caller
     * read it stays pending.
     */
    fun consumeViewportCommand(generation: Long) {
        if (viewportCommand.value?.generation == generation) {
            viewportCommand.value = null
        }
    }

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
        // Acts as a one-at-a-time gate: a second send while one is in flight returns here, and the
        // finally block is the only place that reopens it.
        if (!sending.compareAndSet(false, true)) return
        viewModelScope.launch {
            notice.value = null
            try {
                // Slow mode is checked again inside the coroutine because its state can change
                // between the tap and the launch.
                if (rejectBlockedSlowMode()) return@launch
                messageRepository.sendText(chatId, text)
                val currentChatId = activeChatId.value
                val latestDraft = composerDraft.value
                // The composer moved on while sending: keep its content and only clear the sent chat's draft.
                if (currentChatId != chatId ||
                    latestDraft.text != text ||
                    latestDraft.mode != ComposerDraftMode.STANDARD
                ) {
                    // Only when the active chat changed do both drafts need persisting: the sent
                    // chat's draft is cleared, and a non-empty draft typed in the newly active
                    // chat is kept as its own edit. If only the text or mode changed, nothing is
                    // cleared.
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
                val cleared = ComposerDraft()
                draftEdit.value = DraftEdit(chatId, cleared)
                composerDraft.value = cleared
                conversationRepository.saveComposerDraft(chatId, cleared)
                // Each viewport command gets a fresh generation so consumeViewportCommand only
                // clears the command it was given, not a newer one.
                viewportCommand.value = ChatViewportCommand.Bottom(++targetGeneration)
                onAccepted()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors for a chat the user has already left are dropped rather than shown over
                // another chat.
                if (activeChatId.value == chatId) {
                    notice.value = ChatNotice.Offline(error.message ?: error.javaClass.simpleName)
                }
            } finally {
                sending.value = false
            }
        }
    }
}
