package tech.pelmevex.matrixxchat.feature.chat

import android.app.Application
import androidx.compose.runtime.Immutable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.core.data.CancelLocalMessageSendResult
import tech.pelmevex.matrixxchat.core.data.MessageRepository
import tech.pelmevex.matrixxchat.core.data.MessageUndoFeedback
import tech.pelmevex.matrixxchat.core.data.PendingMessageUndo
import tech.pelmevex.matrixxchat.core.data.UndoLocalMessageSendResult

@Immutable
data class ChatUiState(
    val isLoading: Boolean = true,
    val chatId: Long? = null,
    val title: String = "",
    val presence: String = "",
    val description: String = "",
    val encryptionLabel: String = "",
    val memberCount: Int = 0,
    val canSend: Boolean = false,
    val messages: ImmutableList<MessageUiModel> = persistentListOf(),
    val selectedMessageLocalIds: ImmutableSet<String> = persistentSetOf(),
    val pendingMessageUndo: PendingMessageUndo? = null,
    val messageUndoFeedback: MessageUndoFeedback? = null,
    val composer: ComposerDraftEntity = ComposerDraftEntity(chatId = 0),
    val sendBlockers: ImmutableList<String> = persistentListOf(),
    val notice: ChatNotice? = null,
)

sealed interface ChatNotice {
    data object Activated : ChatNotice
    data object MessageUndoInProgress : ChatNotice
    data object MessageUndoExpired : ChatNotice
    data object LocalSendCancellationUnavailable : ChatNotice
    data object PrivacyBlurEnabled : ChatNotice
    data object NoSelectableMessages : ChatNotice
    data object SignInRequired : ChatNotice
    data class Offline(val detail: String) : ChatNotice
}

class ChatViewModel(
    chatId: Long,
    private val application: Application,
    private val messageRepository: MessageRepository,
    composerRepository: ComposerRepository,
    privacyPreferences: PrivacyPreferences,
    private val privacyPolicyClock: PrivacyPolicyClock,
    private val mediaRegistry: MediaRegistry = Matrix.mediaRegistry(),
) : ViewModel() {
    /**
     * Null here means no chat is active; results of requests started earlier are posted only while
     * this still equals their chat id.
     */
    private val activeChatId = MutableStateFlow<Long?>(chatId)
    private val notice = MutableStateFlow<ChatNotice?>(null)
    private val selectedMessageLocalIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * The combined state is kept for 5 seconds after the last subscriber leaves, so a brief
     * resubscription reuses it instead of restarting every upstream flow; until the first emission
     * it holds the default ChatUiState, with isLoading true.
     */
    val uiState: StateFlow<ChatUiState> = combine(
        messageRepository.observeMessages(chatId),
        messageRepository.observeChatSummaries(),
        messageRepository.observePendingMessageUndo(),
        messageRepository.observeMessageUndoFeedback(),
        privacyPreferences.strictPrivacy,
        composerRepository.observeDraft(chatId),
        activeChatId,
        notice,
        selectedMessageLocalIds,
        ::ChatBaseUiState,
    ).combine(privacyPreferences.showReadReceipts, ::readReceiptsAllowed)
        .combine(privacyPreferences.disableReadMarkers, ::readMarkersAllowed)
        .combine(PrivacyBlurController.background(), ::blurComposed)
        .combine(tick(), ::presentedChatUiState)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChatUiState())

    private fun cancelSelectedLocalSend(state: ChatUiState) {
        val targetChatId = state.chatId ?: return
        // Acts only when exactly one shown message is selected; zero or several selected messages
        // make this a no-op.
        val target = state.messages.singleOrNull { it.localId in state.selectedMessageLocalIds } ?: return
        viewModelScope.launch {
            // Clears any earlier notice first so a stale message is not left showing while the new
            // request runs.
            notice.value = null
            try {
                // Results are only reported while the same chat is still active.
                when (messageRepository.cancelLocalMessageSend(targetChatId, target.localId)) {
                    is CancelLocalMessageSendResult.Cancelled -> {
                        // The selection is cleared only on success and only if the user is still
                        // on the chat the request was made for, so a late result cannot wipe a
                        // selection in another chat.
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
                // Rethrown so coroutine cancellation still propagates; the generic Exception
                // handler below would otherwise swallow it and report a cancelled launch as an
                // offline notice.
                throw error
            } catch (error: Exception) {
                if (activeChatId.value == targetChatId) {
                    // Falls back to the exception's simple class name when it carries no message,
                    // so the Offline notice always has some detail text.
                    notice.value = ChatNotice.Offline(error.message ?: error::class.java.simpleName)
                }
            }
        }
    }

    fun undoLocalMessageSend(actionId: String) {
        // Reads the current snapshot; if no undo is pending, or it belongs to a different action,
        // the request is ignored rather than sent for a stale id.
        val pending = uiState.value.pendingMessageUndo ?: return
        if (pending.actionId != actionId) return
        // Captured before launching so the chat check after the suspend call compares against the
        // chat the undo belongs to, not whatever is active later.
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

    suspend fun expireLocalMessageSend(actionId: String): Boolean {
        val pending = uiState.value.pendingMessageUndo
        // A missing or different pending action is reported as true, meaning there is nothing left
        // here to expire.
        if (pending?.actionId != actionId) return true
        return try {
            messageRepository.expireLocalMessageSend(actionId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Failures other than cancellation map to false so the caller can tell the expiry did
            // not go through.
            false
        }
    }

    suspend fun acknowledgeMessageUndoFeedback(actionId: String, presentationId: Long): Boolean {
        val feedback = uiState.value.messageUndoFeedback
        // Both the action id and the presentation id must match the current feedback; a mismatch
        // counts as already handled and returns true without calling the repository.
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

}
