package tech.pelmevex.matrixxchat.feature.chat

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import tech.pelmevex.matrixxchat.core.data.MessageTimeline
import tech.pelmevex.matrixxchat.core.data.MessageUndoFeedback
import tech.pelmevex.matrixxchat.core.data.PendingMessageUndo
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft

class ChatViewModel : ViewModel() {

    /**
     * Starts empty; a Set holds each local id at most once.
     */
    private val selectedMessageLocalIds = MutableStateFlow<Set<String>>(emptySet())
    private val forwardSheet = MutableStateFlow(ForwardSheetState())
    private val mediaViewer = MutableStateFlow<MediaViewerUiState?>(null)
    /**
     * Never emits as declared, so anything collecting this sees no timeline; ScopedTimeline pairs
     * each timeline with the chat it belongs to.
     */
    private val timeline: Flow<ScopedTimeline> = emptyFlow()

    /**
     * Carrying chatId lets a consumer discard a timeline whose chat no longer matches the open
     * one.
     */
    private data class ScopedTimeline(
        val chatId: Long,
        val timeline: MessageTimeline,
    )

    private data class RecordingEdit(
        val chatId: Long,
        val draft: ComposerRecordingDraft,
    )

    private data class InteractionState(
        val selectedMessageLocalIds: Set<String>,
        val slowMode: SlowModeUiState?,
        val forwardSheet: ForwardSheetState,
        val mediaViewer: MediaViewerUiState?,
    )

    /**
     * chatId scopes pending undo and feedback to one chat, so they can be ignored once another
     * chat is shown.
     */
    private data class ScopedMessageUndoState(
        val chatId: Long,
        val pending: PendingMessageUndo?,
        val feedback: MessageUndoFeedback?,
    )
}
