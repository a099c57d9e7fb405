package tech.pelmevex.matrixxchat.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.core.data.HistoryLoadRequest
import tech.pelmevex.matrixxchat.core.data.HistoryLoadResult
import tech.pelmevex.matrixxchat.core.data.MessageRepository
import tech.pelmevex.matrixxchat.core.data.MessageRetryResult
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent

class ChatViewModel(
    private val repository: ChatsRepository,
    authGeneration: Long,
    private val onSendSucceeded: (Long) -> Unit = {},
    chatMediaCoordinator: ChatMediaCoordinator = ChatMediaCoordinator(repository = repository),
    internal val messageRepository: MessageRepository = MessageRepository(
        store = MessageStore(),
        client = MessageClientImpl(repository),
    ),
    private val initialChatId: Long? = null,
    private val authSessionGeneration: () -> Long = { authGeneration },
) : ViewModel() {
    private val selectedAccountId = MutableStateFlow<Long?>(null)
    private val activeChatId = MutableStateFlow<Long?>(null)
    private val roomsLoading = MutableStateFlow(false)
    private val loadingHistory = MutableStateFlow(false)
    private val loadingOlder = MutableStateFlow(false)
    private val notice = MutableStateFlow<ChatNotice?>(null)
    private val viewportCommand = MutableStateFlow<ChatViewportCommand>(ChatViewportCommand.RestoreCachedWindow)
    private val queuedMessages = MutableStateFlow<List<QueuedMessage>>(emptyList())
    private var historyJob: Job? = null
    private var lastIntent: HistoryLoadIntent? = null
    private var gapRepairJob: Job? = null
    private var targetGeneration: Long = 0L

    private val rooms = chatListState.map { it.rooms }
    val uiState: StateFlow<ChatUiState> = combine(
        chatListState,
        selectedAccountId,
        roomsLoading,
        loadingHistory,
        loadingOlder,
        notice,
        chatMediaCoordinator.state,
        queuedMessages,
    ) { values ->
        val chatList = values[0] as ChatListSnapshot
        val accountId = values[1] as Long?
        @Suppress("UNCHECKED_CAST")
        val queued = values[7] as List<QueuedMessage>
        // The cached header and window come straight from the repository for the selected account;
        // a null result means no cache is materialized yet.
        val selectedStored = accountId?.let { messageRepository.currentState(it) }
        val outgoingMessages = queued
        ChatUiState(
            accounts = chatList.accounts,
            rooms = selectedAccountId.value?.let { selectedAccount ->
                chatList.rooms.filter { it.accountId == selectedAccount }
            } ?: chatList.rooms,
            selectedAccountId = accountId,
            roomsLoading = values[2] as Boolean,
            loadingHistory = values[3] as Boolean,
            loadingOlder = values[4] as Boolean,
            notice = values[5] as ChatNotice?,
            mediaState = values[6] as ChatMediaState,
            selectedRoomHeader = selectedStored?.header,
            messageWindow = selectedStored?.window,
            queuedMessages = outgoingMessages,
            hasMaterializedCache = selectedStored != null,
        )
    }.combine(viewportCommand) { state, command ->
        state.takeIf { state.selectedAccountId == null } ?: state.copy(viewportCommand = command)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(STATE_STOP_TIMEOUT_MILLIS),
        ChatUiState(),
    )

    val mediaState: StateFlow<ChatMediaState> = chatMediaCoordinator.state

    fun clearSignInRequest(authGeneration: Long) {
        // The sign-in request is cleared only when it belongs to the given auth generation, so a
        // stale caller cannot dismiss a newer one.
        if (cleanupGeneration.value == authGeneration) {
            _signInRequestedGeneration.value = null
        }
    }

    fun clearCleanupError(authGeneration: Long) {
        // Errors are cleared only for the matching generation; other states are returned
        // unchanged.
        _cleanupState.update { state ->
            if (state.generation == authGeneration) state.copy(error = null) else state
        }
    }

    fun retryFailedMessage(messageLocalId: String) {
        val chatId = activeChatId.value ?: return
        // Blank local ids are ignored and nothing is launched.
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
                // The offline notice is shown only if the user is still on the chat the retry was
                // started for.
                if (activeChatId.value == chatId) {
                    notice.value = ChatNotice.Offline(error.message ?: error::class.java.simpleName)
                }
            }
        }
    }

    private fun loadHistory(
        intent: HistoryLoadIntent,
        generation: Long,
        viewportAnchor: MessageViewportAnchor?,
        cancelCurrent: Boolean,
    ) {
        // A second non-cancelling request is dropped while a load is in flight; only callers
        // passing cancelCurrent replace the running job.
        if (loadingHistory.value && !cancelCurrent) return
        if (cancelCurrent) historyJob?.cancel()
        lastIntent = intent
        historyJob = viewModelScope.launch {
            var retryAfterSnapshotReset = false
            try {
                loadingHistory.value = true
                notice.value = null
                try {
                    val result = messageRepository.load(HistoryLoadRequest(intent, generation = generation))
                    // Results for a superseded generation or a chat the user has left are
                    // discarded, so a slow response never overwrites state or notices for the
                    // current view.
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
                                currentViewportAnchor = viewportAnchor,
                            )
                        }
                        is HistoryLoadResult.SnapshotRestartRequired -> {
                            notice.value = ChatNotice.HistorySnapshotRestarted
                            // The restart is queued only while the same chat is active; the actual
                            // reload happens after cleanup below.
                            retryAfterSnapshotReset = activeChatId.value == intent.chatId
                        }
                    }
                    // Only a stored page moves the viewport and triggers gap repair; every other
                    // outcome leaves the current window in place.
                    if (result is HistoryLoadResult.Stored) {
                        viewportCommand.value = HistoryViewportPolicy.commandFor(
                            result = result,
                            intent = intent,
                            requestGeneration = generation,
                            currentGeneration = targetGeneration,
                            currentViewportAnchor = viewportAnchor,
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
                // Only the current generation clears the spinner; a cancelled older job must not
                // hide the loading flag owned by its replacement.
                if (generation == targetGeneration) {
                    loadingHistory.value = false
                }
            }
            // The restart runs after the finally block so loadingHistory is already cleared;
            // otherwise the nested call would see it set and return early.
            if (retryAfterSnapshotReset && generation == targetGeneration) {
                // Bumping the generation makes any late result from the abandoned snapshot fail
                // the generation check above.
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

    private fun scheduleGapRepair(intent: HistoryLoadIntent, viewportAnchor: MessageViewportAnchor?) {
        // At most one gap repair runs at a time; new requests while one is active are dropped
        // rather than queued.
        if (gapRepairJob?.isActive == true) return
        // The anchor's chat index is taken from the rendered messages; if the anchor is absent the
        // intent's own position is used instead.
        val anchorIndex = viewportAnchor?.localId?.let { localId ->
            uiState.value.messages
                .firstOrNull { it.localId == localId }
                ?.chatIdx
        }
        // Latest and date-based loads carry no fixed index, so the repair gets a null viewport.
        val viewportIdx = anchorIndex ?: when (intent) {
            is HistoryLoadIntent.Latest -> null
            is HistoryLoadIntent.Older -> intent.beforeChatIdx
            is HistoryLoadIntent.Newer -> intent.afterChatIdx
            is HistoryLoadIntent.AroundUnread -> intent.readChatIdx + 1
            is HistoryLoadIntent.AroundMessage -> intent.chatIdx
            is HistoryLoadIntent.AroundDate -> null
        }
        gapRepairJob = viewModelScope.launch {
            try {
                messageRepository.repairGaps(
                    chatId = intent.chatId,
                    threadScope = intent.threadScope,
                    viewportIdx = viewportIdx,
                    1,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Gap repair failures are ignored.
            }
        }
    }

    private companion object {
        const val STATE_STOP_TIMEOUT_MILLIS = 5_000L
        const val QUEUE_CLEARED = "__queue_cleared__"
    }
}
