/*
 * Draws the chat screen in Compose from one ChatUiState snapshot, and sends every user action back
 * to ChatViewModel as a call instead of changing state locally. A column stacks the title or
 * selection bar, the notice banner, the timeline, the undo bar and the composer, and the forward
 * sheet and media viewer are laid over it. The timeline interleaves messages with history gaps and
 * load buttons, and carries out viewport commands once their target row exists. Effects drive the
 * time-based state: undo expiry, undo feedback delivery, the slow-mode countdown and the recording
 * clock all report back to the view model, which answers with a new state. Gesture handlers turn
 * pixels into dp or into fractions of the stage before reporting them.
 */
package tech.pelmevex.matrixxchat.feature.chat

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.delay
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingInterruption
import tech.pelmevex.matrixxchat.core.designsystem.LocalMatrixXFeedbackDispatcher
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackAnnouncementKey
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackCommand
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackEvent
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackHapticKey
import tech.pelmevex.matrixxchat.core.designsystem.MatrixXFeedbackOrigin
import tech.pelmevex.matrixxchat.core.model.ComposerDraftMode
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState
import tech.pelmevex.matrixxchat.core.model.HistoryGap
import tech.pelmevex.matrixxchat.core.model.MessageRenderer
import java.util.UUID

/** Rows of the timeline list, in display order. */
private sealed interface TimelineRow {
    /**
     * LazyColumn key; each variant uses its own prefix, so a gap, a message and a load button can
     * never share a key, and the viewport code finds message rows by the "message:" prefix.
     */
    val key: String

    /**
     * Button row placed first when older history can be loaded.
     */
    data object Older : TimelineRow { override val key = "older" }
    /**
     * Button row placed last when newer history can be loaded.
     */
    data object Newer : TimelineRow { override val key = "newer" }
    /**
     * Keyed by the gap's start index.
     */
    data class Gap(val gap: HistoryGap) : TimelineRow { override val key = "gap:${gap.startChatIdx}" }
    /**
     * Keyed by the message's local id, so a row keeps its identity whether or not it has a chat
     * index yet.
     */
    data class Item(val message: MessageUiModel) : TimelineRow { override val key = "message:${message.localId}" }
}

/**
 * Merges messages and history gaps in the order state.messages gives them: before each message,
 * every remaining gap that ends below the message's chat index is emitted. Example: gaps 5..7 and
 * 20..25 with messages at 4, 8 and 30 give 4, gap 5..7, 8, gap 20..25, 30, with the Older and
 * Newer buttons around them when enabled.
 */
private fun timelineRows(state: ChatUiState): List<TimelineRow> = buildList {
    if (state.canLoadOlder) add(TimelineRow.Older)
    // Sorted by start so first() is always the earliest unplaced gap; the list is mutable because
    // gaps are removed as they are placed.
    val gaps = state.historyGaps.sortedBy { it.startChatIdx }.toMutableList()
    for (message in state.messages) {
        val idx = message.chatIdx
        // A message with a null chatIdx places no gaps and is appended where it stands.
        while (idx != null && gaps.isNotEmpty() && gaps.first().endChatIdx < idx) add(TimelineRow.Gap(gaps.removeAt(0)))
        add(TimelineRow.Item(message))
    }
    // Gaps that lie past the last message go after all messages but still before the Newer button.
    gaps.forEach { add(TimelineRow.Gap(it)) }
    if (state.canLoadNewer) add(TimelineRow.Newer)
}

/**
 * Root of the chat screen; it holds no state of its own beyond what the children remember.
 */
@Composable
internal fun ChatScreen(
    title: String,
    state: ChatUiState,
    viewModel: ChatViewModel,
    onBack: () -> Unit,
) {
    val mediaViewer = state.mediaViewer
    // Back closes the innermost layer first: the media grid, then the viewer, then the forward
    // sheet, then the selection; only when none of these is open does it leave the chat. The grid
    // is checked before the viewer because the grid lives inside an open viewer.
    BackHandler {
        when {
            mediaViewer?.grid != null -> viewModel.closeMediaGrid()
            mediaViewer != null -> viewModel.dismissMedia()
            state.forwardSheet.visible -> viewModel.dismissForwardSheet()
            state.selectedMessageCount > 0 -> viewModel.clearMessageSelection()
            else -> onBack()
        }
    }
    // When the screen stops while recording, the view model is told the recording was interrupted
    // by the app going to the background.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        if (state.recordingActive) viewModel.interruptRecording(VoiceRecordingInterruption.APP_BACKGROUND)
    }
    // These two add effects only and draw nothing.
    UndoFeedbackProducer(state, viewModel)
    SlowModeTicker(state, viewModel)
    // Decides where the notice banner goes: inline above the timeline, or centred over an open
    // overlay.
    val overlayOpen = state.forwardSheet.visible || mediaViewer != null
    Box(Modifier.fillMaxSize().testTag("chat-screen")) {
        Column(Modifier.fillMaxSize().imePadding()) {
            // While any message is selected, the selection bar replaces the back button and title.
            if (state.selectedMessageCount > 0) {
                SelectionBar(state, viewModel)
            } else {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack, modifier = Modifier.testTag("chat-back")) { Text("←") }
                    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("chat-title"))
                }
            }
            HorizontalDivider()
            // The inline and overlay banners depend on opposite values of overlayOpen, so at most
            // one of them is drawn.
            if (!overlayOpen) NoticeBanner(state, viewModel)
            // weight(1f) gives the timeline all height left over by the bars and the composer.
            Timeline(state, viewModel, Modifier.weight(1f))
            UndoBar(state, viewModel)
            Composer(state, viewModel)
        }
        // Drawn after the column inside the Box, so the sheet sits above the whole chat.
        if (state.forwardSheet.visible) ForwardSheet(state.forwardSheet, state.slowMode, viewModel)
        // Drawn after the forward sheet, so the viewer covers it when both are open.
        if (mediaViewer != null) MediaViewer(mediaViewer, viewModel)
        // Above the forward sheet and the media viewer, mid-screen, clear of their buttons.
        if (overlayOpen) NoticeBanner(state, viewModel, Modifier.align(Alignment.Center))
    }
}

/**
 * Shows the current notice, or nothing when there is none.
 */
@Composable
private fun NoticeBanner(state: ChatUiState, viewModel: ChatViewModel, modifier: Modifier = Modifier) {
    // Returning before any UI is emitted leaves the banner out of the layout entirely.
    val notice = state.notice ?: return
    // Every banner owns a launcher, so a rationale notice can start the system permission request
    // from here; the result goes through the same denied or rationale handling as the record
    // button.
    val permissionLauncher = rememberRecordPermissionLauncher(viewModel)
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = modifier.fillMaxWidth().testTag("chat-notice")) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(noticeText(notice), modifier = Modifier.weight(1f))
            // Only the rationale notice gets an action, the continue button that asks for
            // RECORD_AUDIO again.
            if (notice == ChatNotice.RecordingPermissionRationale) {
                TextButton(
                    onClick = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
                    modifier = Modifier.testTag("recording-permission-continue"),
                ) { Text(stringResource(R.string.composer_recording_permission_continue)) }
            }
        }
    }
}

/**
 * Maps each notice to its display text; ServerRejected is shown exactly as the server sent it, and
 * the other cases use string resources.
 */
@Composable
private fun noticeText(notice: ChatNotice): String = when (notice) {
    ChatNotice.MessageUndoInProgress -> stringResource(R.string.local_send_undo_in_progress)
    ChatNotice.MessageUndoExpired -> stringResource(R.string.local_send_undo_expired)
    ChatNotice.LocalSendCancellationUnavailable -> stringResource(R.string.local_send_cancel_unavailable)
    ChatNotice.SignInRequired -> stringResource(R.string.chat_sign_in_required)
    is ChatNotice.Offline -> stringResource(R.string.chat_offline, notice.detail)
    is ChatNotice.ServerRejected -> notice.message
    is ChatNotice.MissingTarget -> stringResource(R.string.chat_history_target_missing, notice.reason)
    ChatNotice.HistoryContractUnavailable -> stringResource(R.string.chat_history_contract_unavailable)
    ChatNotice.HistorySnapshotRestarted -> stringResource(R.string.chat_history_snapshot_restarted)
    ChatNotice.RecordingFailed -> stringResource(R.string.composer_recording_unavailable)
    ChatNotice.RecordingPermissionRationale -> stringResource(R.string.composer_recording_permission_rationale)
    ChatNotice.RecordingPermissionDenied -> stringResource(R.string.composer_recording_permission_denied)
    ChatNotice.RecordingLimitReached -> stringResource(R.string.composer_recording_limit_reached)
    ChatNotice.RecordingSendUnavailable -> stringResource(R.string.composer_recording_send_unavailable)
    is ChatNotice.RecordingUnavailable -> stringResource(
        when (notice.failure) {
            // Each recording failure with its own text maps here; PERMISSION_REQUIRED reuses the
            // denied text and any other failure falls back to the general unavailable text.
            VoiceRecordingFailure.AUDIO_FOCUS_UNAVAILABLE -> R.string.composer_recording_audio_focus_unavailable
            VoiceRecordingFailure.ACTIVE_RECORDING_CONFLICT -> R.string.composer_recording_conflict
            VoiceRecordingFailure.ENCODER_UNAVAILABLE -> R.string.composer_recording_encoder_unavailable
            VoiceRecordingFailure.STORAGE_UNAVAILABLE -> R.string.composer_recording_storage_unavailable
            VoiceRecordingFailure.STORAGE_QUOTA_EXCEEDED -> R.string.composer_recording_storage_quota_exceeded
            VoiceRecordingFailure.PERMISSION_REQUIRED -> R.string.composer_recording_permission_denied
            else -> R.string.composer_recording_unavailable
        },
    )
    is ChatNotice.RecordingInterrupted -> stringResource(
        when (notice.reason) {
            // Both interruption reasons say the recording was paused, with the cause named in the
            // text.
            VoiceRecordingInterruption.AUDIO_FOCUS_LOSS -> R.string.composer_recording_audio_focus_paused
            VoiceRecordingInterruption.APP_BACKGROUND -> R.string.composer_recording_background_paused
        },
    )
    // Shown when a send cannot go ahead with the composer's reply or edit context.
    ChatNotice.ContextSendUnavailable -> stringResource(R.string.chat_context_send_unavailable)
    is ChatNotice.SlowModeBlocked ->
        pluralStringResource(R.plurals.composer_slow_mode_remaining, notice.remainingSeconds, notice.remainingSeconds)
    // Shown when slow mode blocks sends without a countdown to show.
    ChatNotice.SlowModeCapabilityUnavailable -> stringResource(R.string.slow_mode_capability_unavailable)
    ChatNotice.ForwardUnavailable -> stringResource(R.string.forward_unavailable)
    // Shown when media paging cannot reach the neighbouring item.
    ChatNotice.MediaAdjacentUnavailable -> stringResource(R.string.media_adjacent_unavailable)
    is ChatNotice.SelectionLimitReached ->
        pluralStringResource(R.plurals.message_selection_limit_notice, notice.limit, notice.limit)
    is ChatNotice.SelectionActionUnavailable -> stringResource(R.string.message_selection_action_unavailable)
}

/**
 * Replaces the title row during multi-select, showing the count and the four bulk actions.
 */
@Composable
private fun SelectionBar(state: ChatUiState, viewModel: ChatViewModel) {
    val context = LocalContext.current
    // Enabled flags for each bulk action, all computed by the view model.
    val actions = state.selectionActions
    // Read during composition because stringResource cannot be called inside the click handler
    // below.
    val clipLabel = stringResource(R.string.message_selection_clip_label)
    Row(
        Modifier.fillMaxWidth().padding(4.dp).testTag("chat-selection-bar").semantics { isTraversalGroup = true },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clears the selection without running any action.
        TextButton(onClick = viewModel::clearMessageSelection, modifier = Modifier.testTag("selection-clear")) {
            Text(stringResource(R.string.action_clear_message_selection))
        }
        // The count is passed twice: once to pick the plural form and once as the number in the
        // text.
        Text(
            pluralStringResource(R.plurals.message_selection_count, state.selectedMessageCount, state.selectedMessageCount),
            modifier = Modifier.weight(1f).testTag("selection-count"),
        )
        // The copied text takes the selected messages in timeline order, skips any with no
        // displayText and joins the rest with newlines; selecting "hi", an image with no text and
        // "bye" copies "hi\nbye".
        SelectionAction(R.string.action_copy_selected, "selection-copy", actions.copyEnabled,
            R.string.message_selection_copy_enabled, R.string.message_selection_copy_disabled) {
            // The view model leaves copying to the screen: the selected texts go to the clipboard.
            val text = state.messages.filter { it.localId in state.selectedMessageLocalIds }
                .mapNotNull { it.displayText }.joinToString("\n")
            // Without a clipboard service the copy is skipped, but the action is still reported
            // and the selection cleared.
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(clipLabel, text))
            // COPY is reported while the selection still exists, and the screen clears the
            // selection itself only afterwards.
            viewModel.requestSelectionAction(MessageSelectionAction.COPY)
            viewModel.clearMessageSelection()
        }
        // Forward is only reported here; the view model decides what follows, such as opening the
        // forward sheet.
        SelectionAction(R.string.action_forward_selected, "selection-forward", actions.forwardEnabled,
            R.string.message_selection_forward_enabled, R.string.message_selection_forward_disabled) {
            viewModel.requestSelectionAction(MessageSelectionAction.FORWARD)
        }
        // Delete is only reported; the screen does not remove any rows itself.
        SelectionAction(R.string.action_delete_selected, "selection-delete", actions.deleteEnabled,
            R.string.message_selection_delete_enabled, R.string.message_selection_delete_disabled) {
            viewModel.requestSelectionAction(MessageSelectionAction.DELETE)
        }
        // Cancel-send is only reported; whether any selected send can be cancelled is up to the
        // view model.
        SelectionAction(R.string.action_cancel_send, "selection-cancel-send", actions.cancelSendEnabled,
            R.string.message_selection_cancel_send_enabled, R.string.message_selection_cancel_send_disabled) {
            viewModel.requestSelectionAction(MessageSelectionAction.CANCEL_SEND)
        }
    }
}

/**
 * One bulk action button; label and both state texts are string resource ids, and the state text
 * tells accessibility users whether the action is available.
 */
@Composable
private fun SelectionAction(label: Int, tag: String, enabled: Boolean, enabledState: Int, disabledState: Int, onClick: () -> Unit) {
    // Resolved during composition so the semantics lambda below only reads a plain string.
    val stateText = stringResource(if (enabled) enabledState else disabledState)
    // A disabled button still carries its state description, so TalkBack can say why the action is
    // off.
    TextButton(onClick = onClick, enabled = enabled, modifier = Modifier.testTag(tag).semantics { stateDescription = stateText }) {
        Text(stringResource(label))
    }
}

/**
 * Scrollable timeline with the empty or loading placeholder, load buttons, gap rows and message
 * rows.
 */
@Composable
private fun Timeline(state: ChatUiState, viewModel: ChatViewModel, modifier: Modifier) {
    // Rebuilt on every recomposition from the current state, so its size changes as pages arrive.
    val rows = timelineRows(state)
    // Remembered across recompositions so scrolling survives state updates.
    val listState = rememberLazyListState()
    // Finds the first visible message row and returns its local id with its pixel offset from the
    // viewport start; button and gap rows are skipped, and null comes back when no message is
    // visible.
    fun anchor(): MessageViewportAnchor? {
        val first = listState.layoutInfo.visibleItemsInfo.firstOrNull { (it.key as? String)?.startsWith("message:") == true }
            ?: return null
        // Strips the key prefix to get the local id back; the offset is negative when the row is
        // partly scrolled above the top.
        return MessageViewportAnchor((first.key as String).removePrefix("message:"), first.offset)
    }
    // A stored page reaches the rows through Room shortly after its command. Restore and focus
    // wait until their message is in the rows; bottom stays in force until another command, so
    // the page arriving after it still ends in view.
    LaunchedEffect(state.viewportCommand, rows.size) {
        // No pending command means nothing to scroll.
        val command = state.viewportCommand ?: return@LaunchedEffect
        // Bottom aims at the last row, which may be the Newer button; Restore and Focus look up
        // their message's row key.
        val index = when (command) {
            is ChatViewportCommand.Bottom -> rows.lastIndex
            is ChatViewportCommand.Restore -> rows.indexOfFirst { it.key == "message:${command.anchor.localId}" }
            is ChatViewportCommand.Focus -> rows.indexOfFirst { it.key == "message:${command.localId}" }
        }
        // The target is not in the rows yet; the next change in row count runs this again.
        if (index < 0) return@LaunchedEffect
        // scrollToItem takes pixels scrolled past the item's start, which is the anchor offset
        // negated: an anchor recorded at -30 px, 30 px above the top, is restored by scrolling 30
        // px into the item. Focus and Bottom align the row's start with the top.
        listState.scrollToItem(index, if (command is ChatViewportCommand.Restore) -command.anchor.offsetPx else 0)
        // Restore and Focus are consumed by generation once carried out; Bottom is left pending.
        if (command !is ChatViewportCommand.Bottom) viewModel.consumeViewportCommand(command.generation)
    }
    // The placeholder and the list share this Box, so the placeholder shows through behind the
    // list.
    Box(modifier.fillMaxWidth()) {
        // With no messages the list may still hold load buttons or gaps, drawn over the centred
        // text.
        if (state.messages.isEmpty()) {
            // Chooses between the loading text and the empty text, each with its own test tag.
            val loading = state.loadingHistory
            val text = stringResource(if (loading) R.string.chat_loading_message else R.string.chat_empty)
            // Resolved always, but set as the state description only while loading.
            val loadingState = stringResource(R.string.chat_loading_message_state)
            Text(
                text,
                modifier = Modifier.align(Alignment.Center).testTag(if (loading) "chat-loading" else "chat-empty")
                    .semantics { if (loading) stateDescription = loadingState },
            )
        }
        // The lazy list reads listState, so anchor() and the viewport effect see its layout.
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().testTag("chat-timeline")) {
            // Keys from timelineRows keep rows stable as pages are added around them.
            items(rows, key = { it.key }) { row ->
                when (row) {
                    // Loads older history from the first visible message; with no message visible
                    // there is no anchor, so it retries history instead. Disabled while a load
                    // runs.
                    TimelineRow.Older -> TextButton(
                        onClick = { anchor()?.let(viewModel::loadOlder) ?: viewModel.retryHistory() },
                        enabled = !state.loadingHistory,
                        modifier = Modifier.fillMaxWidth().testTag("load-older"),
                    ) { Text(stringResource(R.string.action_load_older)) }
                    // Same as the Older row, loading newer history from the first visible message.
                    TimelineRow.Newer -> TextButton(
                        onClick = { anchor()?.let(viewModel::loadNewer) ?: viewModel.retryHistory() },
                        enabled = !state.loadingHistory,
                        modifier = Modifier.fillMaxWidth().testTag("load-newer"),
                    ) { Text(stringResource(R.string.action_load_newer)) }
                    is TimelineRow.Gap -> {
                        // Gap bounds are inclusive, so 5..7 counts 3 messages; the count is
                        // clamped to 1..Int.MAX_VALUE before narrowing to Int, so an inverted gap
                        // still reads as 1 and a huge one does not wrap.
                        val count = (row.gap.endChatIdx - row.gap.startChatIdx + 1).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
                        // A gap row offers only a retry, which reloads history rather than filling
                        // this one gap.
                        Row(Modifier.fillMaxWidth().padding(8.dp).testTag("history-gap"), verticalAlignment = Alignment.CenterVertically) {
                            // The count both picks the plural form and fills the number.
                            Text(pluralStringResource(R.plurals.chat_history_gap, count, count), modifier = Modifier.weight(1f))
                            // The same retryHistory call as the load buttons use when they have no
                            // anchor.
                            TextButton(onClick = viewModel::retryHistory, modifier = Modifier.testTag("retry-history")) {
                                Text(stringResource(R.string.action_retry_history))
                            }
                        }
                    }
                    is TimelineRow.Item -> MessageRow(row.message, row.message.localId in state.selectedMessageLocalIds,
                        state.selectedMessageCount > 0, viewModel)
                }
            }
        }
    }
}

/** End-to-start swipe that replies once it passes ChatReplyGesturePolicy's trigger. */
@Composable
private fun Modifier.replySwipe(enabled: Boolean, onReply: () -> Unit): Modifier {
    // When disabled the modifier is returned unchanged and no swipe state is created.
    if (!enabled) return this
    // Needed to turn drag pixels into dp and back.
    val density = LocalDensity.current
    // Used to buzz when the reply policy says so.
    val haptics = LocalHapticFeedback.current
    // Current shift of the row in dp; the layer translates by its negation in pixels, so positive
    // values move the row towards the left.
    var offsetDp by remember { mutableStateOf(0f) }
    return this
        .graphicsLayer { translationX = -offsetDp * density.density }
        .pointerInput(onReply) {
            // Per-gesture travel and armed state live inside the input coroutine and are reset at
            // every drag start.
            var travelDp = 0f
            // Armed means the drag has passed the trigger and a release will reply.
            var armed = false
            // Release replies only when armed; both release and cancel snap the row back to zero.
            detectHorizontalDragGestures(
                onDragStart = { travelDp = 0f; armed = false },
                onDragEnd = { if (armed) onReply(); offsetDp = 0f },
                onDragCancel = { offsetDp = 0f },
            ) { change, dragAmount ->
                change.consume()
                // A leftward drag has a negative dragAmount, so subtracting makes travel grow; -30
                // px at density 3 adds 10 dp.
                travelDp -= dragAmount / density.density
                // The policy decides the visible offset, whether the swipe is armed and whether to
                // buzz, from travel and the previous armed state.
                val evaluation = ChatReplyGesturePolicy.evaluate(travelDp, 0f, armed)
                // Haptics fire only on the evaluation that asks for them.
                if (evaluation.emitHaptic) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                // Stored so the next evaluation and the drag end see it.
                armed = evaluation.armed
                // Drives the graphics layer above, moving the row with the finger.
                offsetDp = evaluation.offsetDp
            }
        }
}

/**
 * One message: a swipe to reply, tap and long-press for selection or media, accessibility actions,
 * text, album tiles and status line.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(message: MessageUiModel, selected: Boolean, selectionMode: Boolean, viewModel: ChatViewModel) {
    // Remembered once per row so the time formatter is not rebuilt on every recomposition.
    val environment = remember { ChatRenderEnvironment.systemDefault() }
    // Labels are resolved during composition for use in the click and semantics lambdas, which
    // cannot call stringResource.
    val replyLabel = stringResource(R.string.message_reply_description)
    val editLabel = stringResource(R.string.message_edit_description)
    // Names the action a long press will take, select or deselect, from the row's current state.
    val selectLabel = stringResource(if (selected) R.string.message_deselect_description else R.string.message_select_description)
    // Offered as the tap label only for media rows outside selection mode.
    val openLabel = stringResource(R.string.media_open_description)
    // Spoken as the state of a selected row.
    val selectedState = stringResource(R.string.message_selected_state)
    // Decides whether a tap outside selection mode opens the media viewer.
    val hasMedia = message.renderer.supportsMediaViewer()
    // The swipe is off in selection mode or when reply is unavailable; a long press always toggles
    // selection, and a tap toggles it in selection mode, opens media on a media row, and does
    // nothing otherwise.
    Row(
        Modifier.fillMaxWidth()
            .replySwipe(message.replyAvailable && !selectionMode) { viewModel.replyToMessage(message.localId) }
            .combinedClickable(
                onClickLabel = if (selectionMode) selectLabel else openLabel.takeIf { hasMedia },
                onLongClickLabel = selectLabel,
                onLongClick = { viewModel.toggleMessageSelection(message.localId) },
                onClick = {
                    when {
                        // In selection mode every tap toggles, media or not.
                        selectionMode -> viewModel.toggleMessageSelection(message.localId)
                        // Outside selection mode only media rows react to a tap.
                        hasMedia -> viewModel.openMedia(message.localId)
                    }
                },
            )
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag("message-${message.localId}")
            .semantics {
                // Selection is exposed both as the selected flag and, when selected, as a spoken
                // state.
                this.selected = selected
                if (selected) stateDescription = selectedState
                // Reply and edit are offered as accessibility actions whenever available, whether
                // or not selection mode is on; each returns true to report it was handled.
                customActions = buildList {
                    // Does the same as a completed reply swipe.
                    if (message.replyAvailable) add(CustomAccessibilityAction(replyLabel) { viewModel.replyToMessage(message.localId); true })
                    // Edit has no gesture of its own; this action is its only entry point on the
                    // row.
                    if (message.editAvailable) add(CustomAccessibilityAction(editLabel) { viewModel.editMessage(message.localId); true })
                }
            },
        horizontalArrangement = if (message.isOutgoing) Arrangement.End else Arrangement.Start,
    ) {
        // Outgoing messages line up at the end and incoming ones at the start.
        Column(horizontalAlignment = if (message.isOutgoing) Alignment.End else Alignment.Start) {
            // Every renderer except plain text gets a small kind label above the content.
            if (message.renderer != MessageRenderer.TEXT) {
                Text(stringResource(kindLabel(message.renderer)), style = MaterialTheme.typography.labelSmall)
            }
            // Text comes from displayText, else from the fallback key's resource; with both null
            // the row has no text line.
            val text = message.displayText ?: message.fallbackCopyKey?.let { fallbackText(it) }
            // Tagged by local id so each message's text can be found on its own.
            if (text != null) Text(text, modifier = Modifier.testTag("message-text-${message.localId}"))
            // Album tiles need both the ALBUM renderer and a known item count.
            val itemCount = message.albumItemCount
            // The count must be known, since it sets how many tiles are drawn.
            if (message.renderer == MessageRenderer.ALBUM && itemCount != null) {
                AlbumTiles(message, itemCount, viewModel)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the server time when known, else the creation time, followed by " · " and
                // the delivery state's enum name in lower case.
                Text(
                    environment.formatTime(message.serverTime ?: message.createdAt) + " · " + message.deliveryState.name.lowercase(),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.testTag("message-state-${message.localId}"),
                )
                // Failed messages get an error-coloured notice and a retry button.
                if (message.retryAvailable) {
                    // Resolved here because the semantics lambda below cannot call stringResource.
                    val retryDescription = stringResource(R.string.message_retry_description)
                    Text(stringResource(R.string.message_retry_available), style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(start = 4.dp))
                    // Retry is reported per message by local id.
                    TextButton(
                        onClick = { viewModel.retryFailedMessage(message.localId) },
                        modifier = Modifier.testTag("retry-${message.localId}").semantics { contentDescription = retryDescription },
                    ) { Text(stringResource(R.string.action_retry_message)) }
                }
            }
        }
    }
}

/**
 * Draws up to six album tiles, each with its own reply swipe and accessibility action naming the
 * tile's position.
 */
@Composable
private fun AlbumTiles(message: MessageUiModel, itemCount: Int, viewModel: ChatViewModel) {
    // Marks the tile row so accessibility users hear that the album's reply handling applies.
    val canonicalState = stringResource(R.string.message_album_canonical_reply_state)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.semantics { stateDescription = canonicalState }) {
        // Only the first six items get tiles: a nine-item album shows tiles 0 to 5. The view model
        // gets the zero-based index and the label the one-based position.
        repeat(itemCount.coerceAtMost(6)) { index ->
            val tileLabel = stringResource(R.string.message_album_item_reply_description, index + 1)
            // Each tile is 48 dp square, with its own swipe that replies to that tile only.
            Box(
                Modifier.size(48.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .replySwipe(message.replyAvailable) { viewModel.replyToAlbumTile(message.localId, index) }
                    .testTag("album-tile-${message.localId}-$index")
                    .semantics {
                        // The same tile reply as the swipe, offered to accessibility users; it
                        // returns true to report it was handled.
                        customActions = listOf(CustomAccessibilityAction(tileLabel) {
                            viewModel.replyToAlbumTile(message.localId, index); true
                        })
                    },
            )
        }
    }
}

/**
 * Maps every renderer to its kind label; the when has no else branch, so adding a renderer stops
 * compilation until it gets a label.
 */
private fun kindLabel(renderer: MessageRenderer): Int = when (renderer) {
    MessageRenderer.TEXT -> R.string.message_kind_text
    MessageRenderer.LINK -> R.string.message_kind_link
    MessageRenderer.IMAGE -> R.string.message_kind_image
    MessageRenderer.GIF -> R.string.message_kind_gif
    MessageRenderer.VOICE -> R.string.message_kind_voice
    MessageRenderer.VIDEO -> R.string.message_kind_video
    MessageRenderer.STICKER -> R.string.message_kind_sticker
    MessageRenderer.FILE -> R.string.message_kind_file
    MessageRenderer.ALBUM -> R.string.message_kind_album
    MessageRenderer.FORWARD -> R.string.message_kind_forward
    MessageRenderer.LOCATION -> R.string.message_kind_location
    MessageRenderer.CONTACT_CARD -> R.string.message_kind_contact
    MessageRenderer.INVITE_CARD -> R.string.message_kind_invite
    MessageRenderer.MARKDOWN_SAFE -> R.string.message_kind_markdown
    MessageRenderer.IMAGE_WITH_TEXT -> R.string.message_kind_image_with_text
    MessageRenderer.TASK -> R.string.message_kind_task
    MessageRenderer.DICE -> R.string.message_kind_dice
    MessageRenderer.POLL -> R.string.message_kind_poll
    MessageRenderer.COMPANY_CARD -> R.string.message_kind_company
    MessageRenderer.INFO_CARD -> R.string.message_kind_info
    MessageRenderer.PLUGIN_UNAVAILABLE -> R.string.message_kind_plugin
    MessageRenderer.FINANCIAL_REDACTED -> R.string.message_kind_financial
    MessageRenderer.BURN_AFTER_READ_UNAVAILABLE -> R.string.message_kind_burn
    MessageRenderer.VIEW_ONCE_UNAVAILABLE -> R.string.message_kind_view_once
    MessageRenderer.CALL_EVENT -> R.string.message_kind_call
    MessageRenderer.SYSTEM_EVENT -> R.string.message_kind_system
    MessageRenderer.HIDDEN_EFFECT -> R.string.message_kind_hidden
    MessageRenderer.LOCAL_DECORATION -> R.string.message_kind_local
    MessageRenderer.UNSUPPORTED -> R.string.message_kind_unsupported
}

/** MessageUiModel.fallbackCopyKey carries the literal resource names the decoder picks. */
@Composable
private fun fallbackText(key: String): String = stringResource(
    when (key) {
        "markdown_actions_unavailable" -> R.string.markdown_actions_unavailable
        "image_with_text_actions_unavailable" -> R.string.image_with_text_actions_unavailable
        "message_plugin_unavailable" -> R.string.message_plugin_unavailable
        "financial_message_read_only" -> R.string.financial_message_read_only
        "burn_after_read_unavailable" -> R.string.burn_after_read_unavailable
        "view_once_unavailable" -> R.string.view_once_unavailable
        "system_message_unsupported" -> R.string.system_message_unsupported
        else -> R.string.message_unsupported
    },
)

/**
 * Offers an undo for a cancelled local send until its expiry time.
 */
@Composable
private fun UndoBar(state: ChatUiState, viewModel: ChatViewModel) {
    // Nothing pending means no bar and no timer.
    val pending = state.pendingMessageUndo ?: return
    // Keyed by action id, so a new undo restarts the timer. The wait is the expiry time minus the
    // current wall clock, floored at zero: 3000 ms left waits 3 s, and an already passed expiry
    // reports at once. If the bar leaves composition the delay is cancelled and no expiry is
    // reported.
    LaunchedEffect(pending.actionId) {
        delay((pending.expiresAtMillis - System.currentTimeMillis()).coerceAtLeast(0L))
        viewModel.expireLocalMessageSend(pending.actionId)
    }
    // Spoken as the state of the bar.
    val availableState = stringResource(R.string.local_send_undo_available_state)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("undo-bar").semantics { stateDescription = availableState },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tells the user the send was cancelled.
        Text(stringResource(R.string.local_send_cancelled), modifier = Modifier.weight(1f))
        // Undo is reported by action id, so a stale press names the action it belonged to.
        TextButton(onClick = { viewModel.undoLocalMessageSend(pending.actionId) }, modifier = Modifier.testTag("undo-button")) {
            Text(stringResource(R.string.action_undo))
        }
    }
}

/**
 * Hands each undo feedback to the feedback host once; the view model is told when the dispatcher
 * gives a final answer. Only UNAVAILABLE is retried.
 */
@Composable
private fun UndoFeedbackProducer(state: ChatUiState, viewModel: ChatViewModel) {
    // No pending feedback means no dispatch loop.
    val feedback = state.messageUndoFeedback ?: return
    // The dispatcher comes from the composition, so a new host restarts delivery.
    val dispatcher = LocalMatrixXFeedbackDispatcher.current
    // Keyed by action, presentation and dispatcher, so each new presentation starts its own loop
    // and leaving composition stops it.
    LaunchedEffect(feedback.actionId, feedback.presentationId, dispatcher) {
        // Loops until the dispatcher returns a final result.
        while (true) {
            // Every field of the command is fixed here; reduced motion and TalkBack are passed as
            // false rather than read from system settings.
            val result = dispatcher.dispatch(
                MatrixXFeedbackCommand(
                    presentationId = feedback.presentationId,
                    event = MatrixXFeedbackEvent.MESSAGE_ACTION_UNDONE,
                    announcementKey = MatrixXFeedbackAnnouncementKey.ACTION_UNDONE,
                    hapticKey = MatrixXFeedbackHapticKey.ACTION_CONFIRMATION,
                    reducedMotion = false,
                    talkBackEnabled = false,
                    hapticEligible = true,
                    origin = MatrixXFeedbackOrigin.USER_ACTION,
                ),
            )
            // The acknowledgement names both ids, so the view model can tell which presentation
            // finished.
            if (result.terminalForProducer) {
                // Once acknowledged, the loop ends.
                viewModel.acknowledgeMessageUndoFeedback(feedback.actionId, feedback.presentationId)
                return@LaunchedEffect
            }
            // Waits one second between attempts.
            delay(1_000L)
        }
    }
}

/**
 * Advances a slow-mode countdown once a second.
 */
@Composable
private fun SlowModeTicker(state: ChatUiState, viewModel: ChatViewModel) {
    // No slow mode means no ticking.
    val slowMode = state.slowMode ?: return
    // Keyed on the whole slow-mode value, so each tick that yields a new value, say 5 to 4
    // seconds, restarts the effect for the next second; a tick yielding an equal value does not
    // restart it.
    LaunchedEffect(slowMode) {
        // Only the countdown reason ticks; a block with no countdown waits for other state
        // changes.
        if (slowMode.blockReason == SlowModeBlockReason.COUNTDOWN) {
            delay(1_000L)
            viewModel.tickSlowMode()
        }
    }
}

/**
 * Walks the chain of ContextWrapper base contexts until it finds an Activity, or returns null when
 * the chain ends without one.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Registers a RECORD_AUDIO permission request whose refusal is reported to the view model.
 */
@Composable
private fun rememberRecordPermissionLauncher(viewModel: ChatViewModel) = run {
    // Captured for the result callback, which runs outside composition.
    val context = LocalContext.current
    // A grant makes no call; recording starts on the next press of the record button.
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            // Rationale checks need an Activity; with none the refusal counts as denied.
            val activity = context.findActivity()
            // After a refusal, Android still asks for a rationale unless the user has chosen not
            // to be asked again, which is reported as denied.
            if (activity?.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) == true) {
                viewModel.onRecordingPermissionRationaleRequired()
            } else {
                viewModel.onRecordingPermissionDenied()
            }
        }
    }
}

/**
 * Stacks the reply or edit banner, slow-mode state, recording bar, input row and the selected
 * input panel.
 */
@Composable
private fun Composer(state: ChatUiState, viewModel: ChatViewModel) {
    // A traversal group, so accessibility services read the composer's controls together.
    Column(Modifier.fillMaxWidth().testTag("composer").semantics { isTraversalGroup = true }) {
        // Shown only while a reply or edit target is set.
        state.composerContext?.let { context -> ComposerContextBanner(context, viewModel) }
        // The slow-mode line appears only while slow mode blocks sending.
        state.slowMode?.takeIf { it.blocksSend }?.let { slowMode ->
            Text(
                if (slowMode.blockReason == SlowModeBlockReason.COUNTDOWN) {
                    // The seconds are passed twice, for the plural form and the number.
                    pluralStringResource(R.plurals.composer_slow_mode_state, slowMode.remainingSeconds, slowMode.remainingSeconds)
                } else {
                    // Same text as the slow-mode capability notice.
                    stringResource(R.string.slow_mode_capability_unavailable)
                },
                modifier = Modifier.padding(horizontal = 8.dp).testTag("slow-mode-countdown"),
            )
        }
        // The input row stays composed while recording, so a held record button keeps its gesture.
        if (state.recordingActive) RecordingBar(state, viewModel)
        // Always composed, recording or not.
        ComposerInputRow(state, viewModel)
        // Only the emoji and attachment surfaces add a panel; the keyboard surface needs nothing
        // drawn here.
        when (state.inputSurface) {
            // The panel appends emoji to the draft.
            ComposerInputSurface.EMOJI -> EmojiPanel(state, viewModel)
            // The attachment panel only shows a title and an unavailable message.
            ComposerInputSurface.ATTACHMENTS -> Column(Modifier.fillMaxWidth().padding(8.dp).testTag("attachment-panel")) {
                Text(stringResource(R.string.composer_attachment_panel_title), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.composer_attachments_unavailable))
            }
            // NONE and IME add no panel; the keyboard itself comes from focus on the text field.
            ComposerInputSurface.NONE, ComposerInputSurface.IME -> Unit
        }
    }
}

/**
 * Shows what the draft replies to or edits, with a button to drop the target.
 */
@Composable
private fun ComposerContextBanner(context: ChatComposerContext, viewModel: ChatViewModel) {
    // Album targets state their item count, shown as 0 when unknown.
    val kindState = if (context.targetKind == ComposerTargetKind.ALBUM) {
        stringResource(R.string.composer_context_album_state, context.albumItemCount ?: 0)
    } else {
        stringResource(R.string.composer_context_single_state)
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("composer-context").semantics { stateDescription = kindState },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Editing wins over the album check, so editing an album still reads as editing.
        val label = when {
            context.mode == ComposerDraftMode.EDIT -> R.string.composer_context_editing
            context.targetKind == ComposerTargetKind.ALBUM -> R.string.composer_context_replying_album
            else -> R.string.composer_context_replying
        }
        // The target preview fills the label's placeholder.
        Text(stringResource(label, context.targetPreview), modifier = Modifier.weight(1f))
        // Dismissing clears the context.
        TextButton(onClick = viewModel::dismissComposerContext, modifier = Modifier.testTag("composer-context-dismiss")) {
            Text(stringResource(R.string.composer_context_dismiss))
        }
    }
}

/**
 * The emoji and attachment toggles, the draft field, and either the record button or the send
 * button.
 */
@Composable
private fun ComposerInputRow(state: ChatUiState, viewModel: ChatViewModel) {
    // True only while slow mode blocks sending.
    val sendBlocked = state.slowMode?.blocksSend == true
    // Sending needs a non-blank draft, no send in flight and no slow-mode block.
    val canSend = state.draftText.isNotBlank() && !state.sending && !sendBlocked
    // Checked in order: slow mode first, then a context, then whether the draft can be sent. A
    // sendable reply draft therefore reads as "context unavailable", while a blocked reply reads
    // as "slow mode".
    val sendState = stringResource(
        when {
            sendBlocked -> R.string.composer_send_slow_mode_disabled
            state.composerContext != null -> R.string.composer_send_context_unavailable
            canSend -> R.string.composer_send_enabled
            else -> R.string.composer_send_disabled
        },
    )
    // Row of the composer's controls.
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Opens or closes the emoji panel.
        SurfaceToggle(state, viewModel, ComposerInputSurface.EMOJI, "composer-emoji", R.string.composer_show_emoji,
            R.string.composer_emoji_active, R.string.composer_emoji_shown, R.string.composer_emoji_hidden, "☺")
        // Opens or closes the attachment panel.
        SurfaceToggle(state, viewModel, ComposerInputSurface.ATTACHMENTS, "composer-attachments", R.string.composer_show_attachments,
            R.string.composer_attachments_active, R.string.composer_attachments_shown, R.string.composer_attachments_hidden, "+")
        // Each keystroke goes to updateDraft; the field shows state.draftText, not a local copy.
        OutlinedTextField(
            value = state.draftText,
            onValueChange = viewModel::updateDraft,
            placeholder = { Text(stringResource(R.string.composer_placeholder)) },
            modifier = Modifier.weight(1f).testTag("composer-input").onFocusChanged { focus ->
                ComposerInputSurfacePolicy.fromTextFieldFocus(state.inputSurface, focus.isFocused)?.let(viewModel::setInputSurface)
            },
        )
        // The record button shows only with a blank draft and no context; a reply or edit always
        // shows Send, disabled while the draft is blank.
        if (state.draftText.isBlank() && state.composerContext == null) {
            RecordButton(state, viewModel)
        } else {
            // Sends the current draft with an empty completion callback.
            Button(
                onClick = { viewModel.sendText(state.draftText) {} },
                enabled = canSend,
                modifier = Modifier.padding(start = 4.dp).testTag("composer-send").semantics { stateDescription = sendState },
            ) { Text(stringResource(R.string.composer_send)) }
        }
    }
}

/**
 * One composer surface toggle with its label and a state description that says whether the surface
 * is active and shown.
 */
@Composable
private fun SurfaceToggle(
    state: ChatUiState,
    viewModel: ChatViewModel,
    surface: ComposerInputSurface,
    tag: String,
    label: Int,
    activeState: Int,
    shownState: Int,
    hiddenState: Int,
    glyph: String,
) {
    // Active when this toggle's surface is the current input surface.
    val active = state.inputSurface == surface
    val description = stringResource(label)
    // Active reads as the active text followed by the shown text, e.g. "emoji active, shown";
    // inactive reads as the hidden text alone.
    val stateText = stringResource(if (active) activeState else hiddenState)
    // Resolved always, but used only when active.
    val shownText = stringResource(shownState)
    // Tapping the active toggle closes its surface to NONE, and tapping any other toggle switches
    // to its surface.
    TextButton(
        onClick = { viewModel.setInputSurface(if (active) ComposerInputSurface.NONE else surface) },
        modifier = Modifier.testTag(tag).semantics {
            contentDescription = description
            stateDescription = if (active) "$stateText, $shownText" else stateText
        },
    ) { Text(glyph) }
}

/**
 * Twelve fixed emoji; each also forms the picker's per-button test tag.
 */
private val EMOJI = listOf("😀", "😂", "😍", "👍", "🙏", "🎉", "❤️", "😢", "😮", "🔥", "👏", "🤔")

/**
 * One horizontal row of emoji buttons.
 */
@Composable
private fun EmojiPanel(state: ChatUiState, viewModel: ChatViewModel) {
    // Spoken as the pane title when the picker appears.
    val title = stringResource(R.string.composer_emoji_picker_title)
    LazyRow(Modifier.fillMaxWidth().padding(4.dp).testTag("emoji-panel").semantics { paneTitle = title }) {
        // Each tap appends the emoji to the end of the draft through updateDraft, like typing,
        // whatever the cursor position.
        items(EMOJI) { emoji ->
            TextButton(onClick = { viewModel.updateDraft(state.draftText + emoji) }, modifier = Modifier.testTag("emoji-$emoji")) {
                Text(emoji)
            }
        }
    }
}

/**
 * Press and hold records; sliding towards the start arms cancel; releasing hands over to the
 * state machine. Without the RECORD_AUDIO permission the press asks for it first.
 */
@Composable
private fun RecordButton(state: ChatUiState, viewModel: ChatViewModel) {
    // Context for permission checks and the Activity lookup.
    val context = LocalContext.current
    // Turns horizontal travel from pixels into dp.
    val density = LocalDensity.current
    // Asks for the permission when no rationale is needed.
    val launcher = rememberRecordPermissionLauncher(viewModel)
    // Label and description are joined into one content description.
    val description = stringResource(R.string.composer_recording_description)
    val label = stringResource(R.string.composer_recording_start)
    // Starts a recording only when RECORD_AUDIO is granted and returns whether it did; without the
    // grant it either asks for the rationale notice or launches the system request, and returns
    // false.
    fun startIfPermitted(): Boolean {
        // Checked on every press, so a later grant is picked up without recomposition.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            // Each press starts a new draft with a random id.
            viewModel.startRecording("voice-" + UUID.randomUUID().toString())
        } else if (context.findActivity()?.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) == true) {
            viewModel.onRecordingPermissionRationaleRequired()
        } else {
            // No rationale needed, so the system dialog is shown directly.
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
        // The gesture only tracks the finger when recording has begun.
        return granted
    }
    Box(
        Modifier.padding(start = 4.dp).size(48.dp)
            .background(MaterialTheme.colorScheme.primaryContainer)
            .testTag("composer-record")
            .semantics { contentDescription = "$label. $description" }
            .pointerInput(Unit) {
                // Each press becomes one gesture: start, track horizontal travel, release.
                awaitEachGesture {
                    // Remembered so the loop follows only the finger that pressed.
                    val down = awaitFirstDown()
                    // Without a recording the gesture ends here and no release is reported.
                    if (!startIfPermitted()) return@awaitEachGesture
                    // Summed horizontal movement in pixels; leftward is negative.
                    var travelX = 0f
                    while (true) {
                        val event = awaitPointerEvent()
                        // The loop stops when the pressing pointer is no longer in the event.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        // Lifting the finger ends tracking.
                        if (!change.pressed) break
                        travelX += change.positionChange().x
                        // Leftward travel becomes a positive cancel distance in dp, and rightward
                        // travel is clamped to zero: -90 px at density 3 reports 30 dp.
                        viewModel.updateRecordingCancelDistance((-travelX / density.density).coerceAtLeast(0f))
                    }
                    // Reported once per started recording when the loop ends, leaving the outcome
                    // to the view model.
                    viewModel.releaseRecording()
                }
            },
        contentAlignment = Alignment.Center,
    ) { Text("🎤") }
}

/**
 * Shows the running recording's time, state and controls.
 */
@Composable
private fun RecordingBar(state: ChatUiState, viewModel: ChatViewModel) {
    // Read directly; this bar is only composed while a recording is active.
    val draft = state.recordingDraft
    // Keyed on the draft id and whether it is paused, so lock or cancel-arm changes do not reset
    // the clock.
    LaunchedEffect(draft.recordingDraftId, draft.state == ComposerRecordingState.PAUSED) {
        // A paused draft gets no clock.
        if (draft.state == ComposerRecordingState.PAUSED) return@LaunchedEffect
        // Elapsed time already recorded before this run of the clock.
        val base = draft.elapsedMillis
        // Wall-clock start of this run.
        val startedAt = System.currentTimeMillis()
        // Runs until paused or the draft changes.
        while (true) {
            delay(1_000L)
            // Reports the base plus wall time since this run started: a base of 4000 ms two
            // seconds in reports about 6000 ms, so paused spans are not counted.
            viewModel.updateRecordingElapsed(base + System.currentTimeMillis() - startedAt)
        }
    }
    // CANCEL_ARMED, LOCKED and PAUSED have their own text; every other state reads as holding.
    val stateText = stringResource(
        when (draft.state) {
            ComposerRecordingState.CANCEL_ARMED -> R.string.composer_recording_cancel_armed
            ComposerRecordingState.LOCKED -> R.string.composer_recording_locked
            ComposerRecordingState.PAUSED -> R.string.composer_recording_paused
            else -> R.string.composer_recording_holding
        },
    )
    // Whole seconds, truncated.
    val seconds = draft.elapsedMillis / 1_000L
    Column(Modifier.fillMaxWidth().padding(4.dp).testTag("recording-bar")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.composer_recording_title), style = MaterialTheme.typography.titleSmall)
            // Minutes and zero-padded seconds: 75 s shows as 1:15, followed by the state text.
            Text(
                "%d:%02d · %s".format(seconds / 60, seconds % 60, stateText),
                modifier = Modifier.padding(start = 8.dp).weight(1f).testTag("recording-state")
                    .semantics { stateDescription = stateText },
            )
            // Cancel progress shows only once above zero, multiplied by 100 and truncated: 0.456
            // shows 45%.
            if (state.recordingCancelProgress > 0f) {
                Text("${(state.recordingCancelProgress * 100).toInt()}%", modifier = Modifier.testTag("recording-cancel-progress"))
            }
        }
        Row {
            // Locking is offered only while the button is held or cancel is armed.
            if (draft.state == ComposerRecordingState.HOLDING || draft.state == ComposerRecordingState.CANCEL_ARMED) {
                TextButton(onClick = viewModel::lockRecording, modifier = Modifier.testTag("recording-lock")) {
                    Text(stringResource(R.string.composer_recording_lock))
                }
            }
            // One button both pauses and resumes, with the label following the paused state.
            TextButton(onClick = viewModel::toggleRecordingPause, modifier = Modifier.testTag("recording-pause")) {
                Text(stringResource(if (draft.state == ComposerRecordingState.PAUSED) R.string.composer_recording_resume else R.string.composer_recording_pause))
            }
            // Cancels the recording from the bar.
            TextButton(onClick = viewModel::cancelRecording, modifier = Modifier.testTag("recording-cancel")) {
                Text(stringResource(R.string.composer_recording_cancel))
            }
            // Send is disabled while another send is in flight.
            Button(onClick = viewModel::requestRecordingSend, enabled = !state.sending, modifier = Modifier.testTag("recording-send")) {
                Text(stringResource(R.string.composer_recording_send))
            }
        }
    }
}

/**
 * Full-screen sheet to search destinations, choose chats and topics, add a comment and confirm a
 * forward.
 */
@Composable
private fun ForwardSheet(sheet: ForwardSheetState, slowMode: SlowModeUiState?, viewModel: ChatViewModel) {
    // Used as both the visible title and the pane title.
    val title = stringResource(R.string.forward_sheet_title)
    Surface(
        tonalElevation = 6.dp,
        modifier = Modifier.fillMaxSize().testTag("forward-sheet").semantics { paneTitle = title; isTraversalGroup = true },
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::dismissForwardSheet, modifier = Modifier.testTag("forward-dismiss")) {
                    Text(stringResource(R.string.forward_sheet_dismiss))
                }
            }
            // The query goes to the view model, which filters the destination list.
            OutlinedTextField(
                value = sheet.searchQuery,
                onValueChange = viewModel::updateForwardSearchQuery,
                placeholder = { Text(stringResource(R.string.forward_search_hint)) },
                modifier = Modifier.fillMaxWidth().testTag("forward-search"),
            )
            // Already filtered by the view model from the query.
            val destinations = sheet.filteredDestinations
            LazyColumn(Modifier.weight(1f).testTag("forward-destinations")) {
                // The empty text says either that there are no destinations or that the search
                // found none.
                if (destinations.isEmpty()) {
                    item {
                        Text(stringResource(if (sheet.searchQuery.isBlank()) R.string.forward_sheet_empty else R.string.forward_search_empty),
                            modifier = Modifier.padding(8.dp))
                    }
                }
                // Keyed by chat id, so selections stay on the right rows as filtering changes.
                items(destinations, key = { it.chatId }) { destination ->
                    ForwardDestinationRow(sheet, destination, viewModel)
                }
            }
            // Number of selected destination chats.
            val count = sheet.selectedDestinationChatIds.size
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(pluralStringResource(R.plurals.forward_destination_selection_count, count, count), modifier = Modifier.weight(1f))
                // Clearing is enabled only with at least one selected destination.
                TextButton(onClick = viewModel::clearForwardDestinations, enabled = count > 0, modifier = Modifier.testTag("forward-clear")) {
                    Text(stringResource(R.string.forward_clear_selection))
                }
            }
            // The comment is held by the view model and sent with the forward.
            OutlinedTextField(
                value = sheet.comment,
                onValueChange = viewModel::updateForwardComment,
                placeholder = { Text(stringResource(R.string.forward_comment_hint)) },
                modifier = Modifier.fillMaxWidth().testTag("forward-comment"),
            )
            // Only a countdown shows a wait time; a block without a countdown adds nothing to the
            // sheet.
            val waitSeconds = slowMode?.takeIf { it.blockReason == SlowModeBlockReason.COUNTDOWN }?.remainingSeconds
            if (waitSeconds != null) {
                // The seconds pick the plural form and fill the number.
                Text(pluralStringResource(R.plurals.forward_wait_before_sending, waitSeconds, waitSeconds))
            }
            // A countdown outranks a selection, so a sheet with chats chosen still reads as
            // blocked while waiting.
            val sendState = stringResource(
                when {
                    waitSeconds != null -> R.string.forward_send_slow_mode_disabled
                    count > 0 -> R.string.forward_send_ready
                    else -> R.string.forward_send_disabled
                },
            )
            // The button has no enabled flag; whether a forward goes ahead is left to
            // confirmForward.
            Button(
                onClick = viewModel::confirmForward,
                modifier = Modifier.fillMaxWidth().testTag("forward-send").semantics { stateDescription = sendState },
            ) { Text(stringResource(R.string.forward_send)) }
        }
    }
}

/**
 * One destination chat, plus its topic choices once it is selected.
 */
@Composable
private fun ForwardDestinationRow(sheet: ForwardSheetState, destination: ForwardDestinationUiModel, viewModel: ChatViewModel) {
    // Selection is read from the sheet, not held by the row.
    val selected = destination.chatId in sheet.selectedDestinationChatIds
    // An unavailable destination reads as unavailable whether selected or not.
    val stateText = stringResource(
        when {
            !destination.canSend -> R.string.forward_destination_unavailable
            selected -> R.string.forward_destination_selected
            else -> R.string.forward_send_disabled
        },
    )
    // The state description is attached only when the row is selected or unavailable.
    Column(
        Modifier.fillMaxWidth()
            .combinedClickableCompat { viewModel.selectForwardDestination(destination.chatId) }
            .padding(8.dp)
            .testTag("forward-destination-${destination.chatId}")
            .semantics { this.selected = selected; if (selected || !destination.canSend) stateDescription = stateText },
    ) {
        // Title with a marker when selected.
        Row {
            Text(destination.title, modifier = Modifier.weight(1f))
            if (selected) Text(stringResource(R.string.forward_selected_marker))
        }
        // Topics are shown only for a selected destination that has some.
        if (selected && destination.topics.isNotEmpty()) {
            Text(stringResource(R.string.forward_topic_for, destination.title), style = MaterialTheme.typography.labelSmall)
            // The sheet decides the chosen topic for this destination.
            val chosen = sheet.selectedTopic(destination)
            LazyRow {
                // Each topic is keyed by id and marked selected when it equals the chosen topic.
                items(destination.topics, key = { it.topicId }) { topic ->
                    TextButton(
                        onClick = { viewModel.selectForwardTopic(destination.chatId, topic.topicId) },
                        modifier = Modifier.testTag("forward-topic-${topic.topicId}").semantics { this.selected = chosen == topic },
                    ) { Text(topic.title) }
                }
            }
        }
    }
}

/**
 * Wraps combinedClickable with its opt-in, so callers get a plain tap handler without the
 * experimental annotation.
 */
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableCompat(onClick: () -> Unit): Modifier = combinedClickable(onClick = onClick)

/**
 * Full-screen media viewer that shows either the paged stage with its controls or the grid.
 */
@Composable
private fun MediaViewer(viewer: MediaViewerUiState, viewModel: ChatViewModel) {
    // Used as the pane title.
    val title = stringResource(R.string.media_viewer_title)
    // A non-null grid replaces the paged view entirely.
    val grid = viewer.grid
    Surface(
        color = MaterialTheme.colorScheme.background,
        modifier = Modifier.fillMaxSize().testTag("media-viewer").semantics { paneTitle = title; isTraversalGroup = true },
    ) {
        // The grid is drawn alone; the pager controls below are skipped.
        if (grid != null) {
            MediaGrid(grid, viewModel)
            return@Surface
        }
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = viewModel::dismissMedia, modifier = Modifier.testTag("media-close")) {
                    Text(stringResource(R.string.media_viewer_dismiss))
                }
                // The page state uses a one-based position: index 2 of 5 items reads as page 3 of
                // 5, with the item count picking the plural form.
                val pager = viewer.pager
                Text(
                    pluralStringResource(R.plurals.media_viewer_page_state, pager.items.size, pager.currentIndex + 1, pager.items.size),
                    modifier = Modifier.weight(1f).testTag("media-page-state"),
                )
                // Switches to the grid from the current page.
                TextButton(onClick = viewModel::openMediaGrid, modifier = Modifier.testTag("media-open-grid")) {
                    Text(stringResource(R.string.media_viewer_open_grid))
                }
            }
            // Takes the space between the header and the buttons.
            MediaStage(viewer, viewModel, Modifier.weight(1f))
            // Button alternatives to the swipe, pinch and drag gestures.
            Row(horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth()) {
                TextButton(onClick = { viewModel.pageMedia(MediaPageDirection.PREVIOUS) }, modifier = Modifier.testTag("media-previous")) {
                    Text(stringResource(R.string.media_viewer_page_previous))
                }
                TextButton(onClick = viewModel::zoomOutMedia, modifier = Modifier.testTag("media-zoom-out")) {
                    Text(stringResource(R.string.media_viewer_zoom_out))
                }
                TextButton(onClick = viewModel::zoomInMedia, modifier = Modifier.testTag("media-zoom-in")) {
                    Text(stringResource(R.string.media_viewer_zoom_in))
                }
                TextButton(onClick = { viewModel.pageMedia(MediaPageDirection.NEXT) }, modifier = Modifier.testTag("media-next")) {
                    Text(stringResource(R.string.media_viewer_page_next))
                }
            }
        }
    }
}

/**
 * The media item under zoom, pan and drag-to-dismiss gestures, with state descriptions for zoom
 * level and dismiss readiness.
 */
@Composable
private fun MediaStage(viewer: MediaViewerUiState, viewModel: ChatViewModel, modifier: Modifier) {
    // Converts between dp drag values and pixels.
    val density = LocalDensity.current
    // Current scale and pixel offsets from the view model.
    val transform = viewer.transform
    // Fit reads as fit; any other scale as a whole percentage, e.g. 1.5 reads as 150.
    val zoomState = if (transform.isFit) {
        stringResource(R.string.media_viewer_fit_state)
    } else {
        stringResource(R.string.media_viewer_zoom_state, (transform.scale * 100).toInt())
    }
    // Appended to the zoom state while dismiss is armed.
    val dismissState = stringResource(R.string.media_dismiss_armed_state)
    val dismissPane = stringResource(R.string.media_dismiss_pane_title)
    val pagerTitle = stringResource(R.string.media_viewer_pager_title)
    Box(
        modifier.fillMaxWidth()
            .testTag("media-stage")
            .semantics {
                // The pane title and state switch to dismiss wording while a drag has armed
                // dismissal.
                paneTitle = if (viewer.drag.dismissArmed) dismissPane else pagerTitle
                stateDescription = if (viewer.drag.dismissArmed) "$zoomState, $dismissState" else zoomState
            }
            .pointerInput(Unit) {
                // Double-tap positions go as fractions of the stage: a tap at x 540 on a 1080 px
                // stage sends 0.5. coerceAtLeast(1) keeps a zero-size stage from dividing by zero.
                detectTapGestures(onDoubleTap = { offset ->
                    viewModel.doubleTapMedia(offset.x / size.width.coerceAtLeast(1), offset.y / size.height.coerceAtLeast(1))
                })
            }
            .pointerInput(Unit) {
                // One gesture from first touch until every finger lifts.
                awaitEachGesture {
                    // Accepts already consumed downs, so presses the double-tap detector handled
                    // still begin a gesture.
                    awaitFirstDown(requireUnconsumed = false)
                    // Every gesture starts with beginMediaGesture before any movement.
                    viewModel.beginMediaGesture()
                    // Records whether the gesture ever became a zoom or multi-finger transform.
                    var transformed = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // The gesture ends once no pointer is pressed.
                        if (event.changes.none { it.pressed }) break
                        val zoom = event.calculateZoom()
                        val pan = event.calculatePan()
                        // Several fingers or any zoom change count as a transform, with the pan in
                        // pixels and the centroid as stage fractions; a single finger moving
                        // without zoom is a drag, reported in dp. The two paths use different
                        // units.
                        if (event.changes.size > 1 || zoom != 1f) {
                            val centroid = event.calculateCentroid()
                            transformed = true
                            // The centroid uses the same zero-size guard as the double tap.
                            viewModel.updateMediaTransform(zoom, pan.x, pan.y,
                                centroid.x / size.width.coerceAtLeast(1), centroid.y / size.height.coerceAtLeast(1))
                        } else if (pan.x != 0f || pan.y != 0f) {
                            // A single-finger pan becomes a drag in dp, which can arm dismissal.
                            viewModel.updateMediaDrag(pan.x / density.density, pan.y / density.density)
                        }
                    }
                    // A gesture that transformed settles the transform; any other is released as a
                    // drag.
                    if (transformed) viewModel.settleMediaTransform() else viewModel.releaseMediaGesture()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The transform's pixel offsets and the drag's dp offsets, converted to pixels, add into
        // one translation: dragYdp 20 at density 2.5 adds 50 px.
        Box(
            Modifier.graphicsLayer {
                scaleX = transform.scale
                scaleY = transform.scale
                translationX = transform.offsetX + viewer.drag.dragXdp * density.density
                translationY = transform.offsetY + viewer.drag.dragYdp * density.density
            },
        ) {
            // A blank label falls back to the placeholder text.
            Text(viewer.label.ifBlank { stringResource(R.string.media_viewer_placeholder) }, modifier = Modifier.testTag("media-item-${viewer.mediaId}"))
        }
        // While dismiss is armed, a prompt at the bottom says releasing will dismiss.
        if (viewer.drag.dismissArmed) {
            Text(stringResource(R.string.media_dismiss_release_announcement), modifier = Modifier.align(Alignment.BottomCenter))
        }
    }
}

/**
 * Grid of the viewer's media with column zoom by buttons or pinch around an anchor item.
 */
@Composable
private fun MediaGrid(grid: MediaGridUiState, viewModel: ChatViewModel) {
    // Used as the pane title.
    val title = stringResource(R.string.media_grid_title)
    // Spoken on the anchor item's cell.
    val anchorLabel = stringResource(R.string.media_grid_anchor)
    Column(Modifier.fillMaxSize().testTag("media-grid").semantics { paneTitle = title }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = viewModel::closeMediaGrid, modifier = Modifier.testTag("media-grid-close")) {
                Text(stringResource(R.string.media_grid_close))
            }
            // The column count picks the plural form and fills the number.
            Text(
                pluralStringResource(R.plurals.media_grid_state, grid.renderedColumnCount, grid.renderedColumnCount),
                modifier = Modifier.weight(1f).testTag("media-grid-state"),
            )
            // Button alternative to pinching out.
            TextButton(onClick = viewModel::zoomInMediaGrid, modifier = Modifier.testTag("media-grid-zoom-in")) {
                Text(stringResource(R.string.media_grid_zoom_in))
            }
            // Button alternative to pinching in.
            TextButton(onClick = viewModel::zoomOutMediaGrid, modifier = Modifier.testTag("media-grid-zoom-out")) {
                Text(stringResource(R.string.media_grid_zoom_out))
            }
        }
        // Column count comes from the view model's rendered count.
        LazyVerticalGrid(
            columns = GridCells.Fixed(grid.renderedColumnCount),
            modifier = Modifier.weight(1f).pointerInput(grid.anchorItemId) {
                // One gesture from first touch until every finger lifts.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    // The scale is cumulative for the gesture: per-event zooms of 1.1 then 1.2
                    // report 1.32.
                    var scale = 1f
                    var pinched = false
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.changes.none { it.pressed }) break
                        // Only multi-finger events count as pinch; single-finger events are left
                        // to the grid's own scrolling, since nothing is consumed here.
                        if (event.changes.size > 1) {
                            scale *= event.calculateZoom()
                            pinched = true
                            // Each update carries the anchor id and offset captured when the
                            // handler started.
                            viewModel.updateMediaGridPinch(scale, grid.anchorItemId, grid.anchorOffsetPx)
                        }
                    }
                    // A pinch is settled only when one happened.
                    if (pinched) viewModel.settleMediaGridPinch()
                }
            },
        ) {
            // Items are keyed by media id; a tap opens that item, and the anchor item gets a state
            // description.
            items(grid.items, key = { it.mediaId }) { item ->
                Box(
                    Modifier.padding(2.dp).size(72.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .combinedClickableCompat { viewModel.selectMediaFromGrid(item.mediaId) }
                        .testTag("media-grid-item-${item.mediaId}")
                        .semantics { if (item.mediaId == grid.anchorItemId) stateDescription = anchorLabel },
                    contentAlignment = Alignment.Center,
                ) { Text(item.label) }
            }
        }
    }
}
