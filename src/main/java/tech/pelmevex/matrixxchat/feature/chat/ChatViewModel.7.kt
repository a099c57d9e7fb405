package tech.pelmevex.matrixxchat.feature.chat

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatViewModel : ViewModel() {
    private val activeChatId = MutableStateFlow<Long?>(null)
    private val notice = MutableStateFlow<ChatNotice?>(null)
    private val inputSurface = MutableStateFlow(ComposerInputSurface.NONE)
    private val slowModeUiState = MutableStateFlow<SlowModeUiState?>(null)
    private val forwardSheet = MutableStateFlow(ForwardSheetState())
    private val mediaViewer = MutableStateFlow<MediaViewerUiState?>(null)

    private var forwardDestinationsJob: Job? = null
    private var slowModeSnapshot: SlowModeCapabilitySnapshot? = null

    val uiState: StateFlow<ChatUiState> = MutableStateFlow(ChatUiState())

    fun applyForwardDestinations(
        sourceChatId: Long,
        destinations: List<ForwardDestinationUiModel>,
    ) {
        val current = forwardSheet.value
        // Results for a sheet that was closed or reopened for another source chat are dropped, so
        // a late load cannot overwrite the current sheet.
        if (!current.visible || current.sourceChatId != sourceChatId) return
        // The source chat is removed as a target and duplicate chat ids keep their first entry, so
        // each destination appears once.
        val safeDestinations = destinations.filter { it.chatId != sourceChatId }
            .distinctBy { it.chatId }
        val destinationIds = safeDestinations.mapTo(hashSetOf()) { it.chatId }
        // Selections survive a refresh only if their chat is still offered; a linked set keeps the
        // order in which the user picked them.
        val selected = current.selectedDestinationChatIds
            .filterTo(linkedSetOf()) { it in destinationIds }
        // A chosen topic is kept only while the same destination still lists that topic id;
        // otherwise the pair is dropped.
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

    fun selectForwardDestination(chatId: Long) {
        val current = forwardSheet.value
        if (!current.visible || current.destinations.none { it.chatId == chatId }) return
        val selected = current.selectedDestinationChatIds
        // Selecting an already selected chat toggles it off and also discards its topic choice, so
        // no topic outlives its destination.
        forwardSheet.value = if (chatId in selected) {
            current.copy(
                selectedDestinationChatIds = selected - chatId,
                selectedTopicIdsByDestination = current.selectedTopicIdsByDestination - chatId,
            )
        } else {
            current.copy(selectedDestinationChatIds = selected + chatId)
        }
    }

    fun clearForwardDestinations() {
        val current = forwardSheet.value
        if (!current.visible) return
        forwardSheet.value = current.copy(
            selectedDestinationChatIds = emptySet(),
            selectedTopicIdsByDestination = emptyMap(),
        )
    }
    fun updateForwardSearchQuery(query: String) {
        val current = forwardSheet.value
        if (!current.visible) return
        // Queries longer than 100 characters are cut, not rejected.
        forwardSheet.value = current.copy(query = query.take(100))
    }

    fun selectForwardTopic(chatId: Long, topicId: String) {
        val current = forwardSheet.value
        val destination = current.destinations.firstOrNull { it.chatId == chatId } ?: return
        // Topics can only be picked for a destination that is both offered and currently selected;
        // an unknown topic id is ignored.
        if (!current.visible || chatId !in current.selectedDestinationChatIds) return
        if (destination.topics.none { it.topicId == topicId }) return
        forwardSheet.value = current.copy(
            selectedTopicIdsByDestination =
                current.selectedTopicIdsByDestination + (chatId to topicId),
        )
    }

    fun updateForwardComment(comment: String) {
        val current = forwardSheet.value
        if (!current.visible) return
        // Comments are capped at 4,096 characters.
        forwardSheet.value = current.copy(comment = comment.take(4_096))
    }

    fun dismissForwardSheet() {
        // Cancelling the loader before resetting state keeps a pending destination load from
        // writing into the fresh, hidden sheet.
        forwardDestinationsJob?.cancel()
        forwardDestinationsJob = null
        forwardSheet.value = ForwardSheetState()
        // Only the forward notice is cleared; notices from slow mode or media stay visible.
        if (notice.value is ChatNotice.ForwardUnavailable) {
            notice.value = null
        }
    }

    /**
     * Tapping confirm never starts a send here: slow mode shows its remaining seconds and every
     * other availability outcome, Ready included, surfaces ForwardUnavailable.
     */
    fun confirmForward() {
        val sheet = forwardSheet.value
        // Every outcome other than slow mode, including Ready, reports forwarding as unavailable.
        when (val availability = ForwardSendPolicy.evaluate(sheet)) {
            is ForwardSendAvailability.SlowMode -> {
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

    fun applySlowModeCapability(
        snapshot: SlowModeCapabilitySnapshot,
        elapsedRealtimeMillis: Long = SystemClock.elapsedRealtime(),
    ) {
        // Snapshots for a chat other than the active one are ignored, so a stale capability cannot
        // gate the current chat.
        if (activeChatId.value != snapshot.chatId) return
        slowModeSnapshot = snapshot
        tickSlowMode(elapsedRealtimeMillis)
    }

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
     * Recomputes slow mode from the stored snapshot and the given monotonic time; with no snapshot
     * this does nothing.
     */
    fun tickSlowMode(
        elapsedRealtimeMillis: Long = SystemClock.elapsedRealtime(),
    ) {
        val source = slowModeSnapshot ?: return
        slowModeUiState.value = SlowModePolicy.evaluate(source, elapsedRealtimeMillis)
    }

    /**
     * Opens the viewer on the given message, paging over every message whose renderer supports the
     * viewer, in list order.
     */
    fun openMedia(messageLocalId: String) {
        val state = uiState.value
        val sourceMessage = state.messages.firstOrNull { it.localId == messageLocalId } ?: return
        if (!sourceMessage.renderer.supportsMediaViewer()) return

        val items = state.messages
            .filter { it.renderer.supportsMediaViewer() }
            .map { message ->
                MediaViewerItemUiModel(
                    stableId = "message:${message.localId}",
                    sourceMessageLocalId = message.localId,
                    label = message.renderer.name.lowercase().replace('_', ' '),
                )
            }
        val initialIndex = items.indexOfFirst { it.sourceMessageLocalId == messageLocalId }
        // Defensive: the source message passed the same filter, so its index should be found.
        if (initialIndex < 0) return

        val pagerState = MediaPagerState(
            items = items,
            currentIndex = initialIndex,
            serverOlderBoundary = state.historyWindow?.serverOlder
                .asMediaCollectionBoundary(),
            serverNewerBoundary = state.historyWindow?.serverNewer
                .asMediaCollectionBoundary(),
        )
        mediaViewer.value = MediaViewerUiState(pagerState = pagerState)
        // Opening the viewer closes any composer input surface.
        inputSurface.value = ComposerInputSurface.NONE
        if (notice.value is ChatNotice.MediaAdjacentUnavailable) {
            notice.value = null
        }
    }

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
        // Any pinch or pan hands the gesture to the transform and resets an in-progress drag, so
        // the two cannot act at once.
        mediaViewer.value = current.copy(
            transform = next.copy(gestureOwner = MediaGestureOwner.TRANSFORM),
            drag = MediaDragState(),
        )
    }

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

    fun zoomOutMedia() {
        val current = mediaViewer.value ?: return
        // Zooming out ignores the current transform and takes the policy's fixed result.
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

    fun beginMediaGesture() {
        val current = mediaViewer.value ?: return
        mediaViewer.value = MediaViewerGesturePolicy.begin(current)
    }

    fun updateMediaDrag(deltaXdp: Float, deltaYdp: Float) {
        val current = mediaViewer.value ?: return
        mediaViewer.value = MediaViewerGesturePolicy.drag(current, deltaXdp, deltaYdp)
    }

}
