/*
 * Presents the conversation list of one selected filter and runs the user's row actions against
 * the repository. Per-filter search and anchor context lives in one map, and the selected entry
 * drives both the cached paging flow and a list-status observation. uiState combines these with
 * refresh, row-interaction and notice flows. Search and viewport requests carry increasing
 * generation numbers, so stale observations and late acknowledgements can be told apart from
 * current ones. Actions and refresh write one shared notice, and the last one to finish sets it.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tech.pelmevex.matrixxchat.core.data.ConversationActionResult
import tech.pelmevex.matrixxchat.core.data.ConversationListFilter
import tech.pelmevex.matrixxchat.core.data.ConversationListQuery
import tech.pelmevex.matrixxchat.core.data.ConversationListStatus
import tech.pelmevex.matrixxchat.core.data.ConversationRepository
import tech.pelmevex.matrixxchat.core.data.RefreshResult
import tech.pelmevex.matrixxchat.core.model.Conversation

/**
 * Owns conversation refresh and row-action state.
 *
 * Durable conversation facts stay in the repository. This type only coordinates user intent, one active mutation per row, transient
 * failure wording, and per-filter search and anchor context.
 */
@HiltViewModel
class ConversationsViewModel @Inject constructor(
    internal val repository: ConversationRepository,
) : ViewModel() {

    /**
     * Counts viewport commands; each is pre-incremented on use, so the first command carries
     * generation 1.
     */
    private var filterViewportGeneration: Long = 0
    /**
     * Counts search requests; it is also pre-incremented, so issued generations start at 1 and 0
     * stays free for blank queries.
     */
    private var searchRequestGeneration: Long = 0

    private val selectedFilter = MutableStateFlow(ConversationListFilter.ACTIVE)
    private val refreshing = MutableStateFlow(false)
    /**
     * Chat ids with an action in flight; runAction adds an id at start and removes it in finally.
     */
    private val actionChatIds = MutableStateFlow<Set<Long>>(emptySet())
    private val selectedChatIds = MutableStateFlow<Set<Long>>(emptySet())
    private val revealedActionChatId = MutableStateFlow<Long?>(null)
    /**
     * Holds one context for every filter entry, so getValue never throws for a filter value.
     */
    private val filterContexts = MutableStateFlow(
        ConversationListFilter.entries.associateWith { ConversationFilterContext() },
    )
    private val filterAnchorConversationId = MutableStateFlow<Long?>(null)
    /**
     * Null once the UI has consumed the command whose generation it reports.
     */
    private val filterViewportCommand = MutableStateFlow<ConversationFilterViewportCommand?>(null)
    /**
     * Shared by refresh and row actions; each clears it when it starts and sets it when it
     * finishes, so the latest to finish wins.
     */
    private val notice = MutableStateFlow<ConversationNotice?>(null)

    /** Filter and private search generation are only a useful pair. */
    private val selectedFilterContext = combine(
        selectedFilter,
        filterContexts,
    ) { filter, contexts -> SelectedFilterContext(filter, contexts.getValue(filter)) }
        .distinctUntilChanged()

    /** One cached paging subscription follows the selected filter and its search. */
    val conversations: Flow<PagingData<Conversation>> = selectedFilterContext
        .flatMapLatest { selected -> repository.pagedConversations(selected.asQuery()) }
        .cachedIn(viewModelScope)

    /**
     * Tags each status with the selection that produced it, because combine can pair a new
     * selection with an observation still from the old one.
     */
    private val listObservation = selectedFilterContext.flatMapLatest { selected ->
        repository.observeListStatus(selected.asQuery()).map { status ->
            selected.observationFor(status)
        }
            .onStart(ConversationsViewModelListObservationClosure1x2(selected))
            .catch(ConversationsViewModelListObservationClosure1x3(selected))
    }

    /**
     * Bundles five row flows into one value, so uiState's combine stays within the five-source
     * typed overload.
     */
    private val rowInteractionState = combine(
        actionChatIds,
        selectedChatIds,
        revealedActionChatId,
        filterAnchorConversationId,
        filterViewportCommand,
    ) { activeActions, selected, reveal, anchor, viewport ->
        RowInteractionState(
            activeActions = activeActions,
            selected = selected,
            revealedActionChatId = reveal,
            filterAnchorConversationId = anchor,
            filterViewportCommand = viewport,
        )
    }

    /**
     * Stops upstream collection 5 seconds after the last subscriber leaves and starts from a
     * default ConversationsUiState.
     */
    internal val uiState: StateFlow<ConversationsUiState> = combine(
        selectedFilterContext,
        listObservation,
        refreshing,
        rowInteractionState,
        notice,
    ) { selected, observation, isRefreshing, interaction, currentNotice ->
        val keepsPendingSearch =
            selected.filter == observation.filter &&
                selected.context.searchQuery == observation.searchQuery &&
                selected.context.searchGeneration == observation.searchGeneration &&
                observation.searchQuery.isNotBlank() &&
                observation.searchState is ConversationSearchState.Loading
        // The policy only sees filter, status and refresh flag; search state is applied afterwards
        // through keepsPendingSearch.
        val policy = conversationsListPolicy(
            selectedFilter = selected.filter,
            status = observation.status,
            isRefreshing = isRefreshing,
        )
        // Age pagination is turned off only while the observation belongs to exactly this filter,
        // query and generation, and that non-blank search is still Loading.
        val listPolicy = if (keepsPendingSearch) policy.copy(canPaginateAge = false) else policy
        ConversationsUiState(
            filter = listPolicy.filter,
            searchQuery = selected.context.searchQuery,
            searchState = observation.searchState,
            listStatus = listPolicy.listStatus,
            refreshing = listPolicy.refreshing,
            canPaginateAge = listPolicy.canPaginateAge,
            filterAnchorConversationId = interaction.filterAnchorConversationId,
            filterViewportCommand = interaction.filterViewportCommand,
            actionChatIds = interaction.activeActions,
            selectedChatIds = interaction.selected,
            revealedActionChatId = interaction.revealedActionChatId,
            notice = currentNotice,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(stopTimeoutMillis = 5_000),
        initialValue = ConversationsUiState(),
    )

    init {
        // Starts a repository refresh as soon as the view model is created.
        refresh()
    }

    /** Runs one repository refresh at a time and maps its outcome to a notice. */
    fun refresh() {
        // Skips when the refreshing flag is already set; the flag is set inside the coroutine and
        // cleared in finally.
        if (refreshing.value) return
        viewModelScope.launch {
            refreshing.value = true
            // Clears any earlier notice so it does not stay visible while this refresh runs.
            notice.value = null
            try {
                // Deferred and budget outcomes become lowercased enum names; for example a budget
                // phase named X_Y yields the message sync_budget_x_y.
                notice.value = when (val result = repository.refresh()) {
                    is RefreshResult.Updated,
                    RefreshResult.AlreadyRunning,
                    -> null
                    RefreshResult.SkippedUnauthenticated -> ConversationNotice.SignInRequired
                    is RefreshResult.Deferred -> ConversationNotice.Offline(
                        reason = result.reason.name.lowercase(),
                    )
                    RefreshResult.TransportFailure -> ConversationNotice.Offline(
                        reason = "transport_unavailable",
                    )
                    is RefreshResult.Rejected -> ConversationNotice.ServerRejected(
                        message = result.message,
                    )
                    is RefreshResult.ContractRejected -> ConversationNotice.ServerRejected(
                        message = result.message,
                    )
                    is RefreshResult.BudgetReached -> ConversationNotice.ServerRejected(
                        message = "sync_budget_${result.phase.name.lowercase()}",
                    )
                }
            } catch (cause: CancellationException) {
                // Rethrows cancellation so a cleared scope ends the coroutine instead of showing
                // an Offline notice.
                throw cause
            } catch (error: Exception) {
                // Any other exception becomes Offline; for example an exception with a null
                // message reports its simple class name.
                notice.value = ConversationNotice.Offline(
                    reason = error.message ?: error::class.java.simpleName,
                )
            } finally {
                // Runs on success, failure and cancellation alike, so a later refresh() is never
                // blocked by a stale flag.
                refreshing.value = false
            }
        }
    }

    /** Switches filter without parking an anchor for the current one. */
    fun selectFilter(filter: ConversationListFilter) = selectFilter(filter, currentAnchorConversationId = null)

    /** Parks the supplied anchor for the current filter, then switches and restores the destination's saved anchor. */
    fun selectFilter(
        filter: ConversationListFilter,
        currentAnchorConversationId: Long?,
    ) {
        // Null means no anchor; a present anchor must be positive, for example 0 throws
        // IllegalArgumentException.
        require(currentAnchorConversationId == null || currentAnchorConversationId > 0) {
            "currentAnchorConversationId must be positive when present"
        }
        val current = selectedFilter.value
        // Writes the anchor even when it is null, so the one-argument overload erases whatever
        // anchor was parked for the current filter.
        filterContexts.update { contexts ->
            contexts + (current to contexts.getValue(current).copy(
                anchorConversationId = currentAnchorConversationId,
            ))
        }
        // Exposes the departing filter's anchor; the destination's anchor travels in the viewport
        // command instead.
        filterAnchorConversationId.value = currentAnchorConversationId
        // Reselecting the same filter stops here, leaving selection, revealed row and search
        // generation unchanged and issuing no viewport command.
        if (filter == current) return
        revealedActionChatId.value = null
        selectedChatIds.value = emptySet()
        // A saved non-blank query gets a fresh generation, so its search counts as a new request
        // that no earlier observation can match.
        val destinationSearchGeneration = if (filterContexts.value.getValue(filter).searchQuery.isBlank()) {
            null
        } else {
            nextSearchRequestGeneration()
        }
        // A null generation leaves the map unchanged.
        filterContexts.update { contexts ->
            destinationSearchGeneration?.let { generation ->
                val destination = contexts.getValue(filter)
                contexts + (filter to destination.copy(searchGeneration = generation))
            } ?: contexts
        }
        // Set last, so the first combined value for the new filter already carries its new
        // generation.
        selectedFilter.value = filter
        // Carries the destination's saved anchor, which may be null.
        issueFilterViewportCommand(
            filter = filter,
            targetAnchorConversationId = filterContexts.value.getValue(filter).anchorConversationId,
        )
    }

    /** Stores the query, capped at 100 characters, for the selected filter and clears its anchor. */
    fun updateSearchQuery(query: String) {
        val filter = selectedFilter.value
        // Truncates instead of rejecting; for example a 120-character query is stored as its first
        // 100 characters.
        val acceptedQuery = query.take(100)
        val current = filterContexts.value.getValue(filter).searchQuery
        // Compares after truncation, so typing past 100 characters changes nothing once the first
        // 100 are stored.
        if (current == acceptedQuery) return
        val acceptedSearchGeneration = if (acceptedQuery.isBlank()) {
            // Blank queries use generation 0, the same as a fresh context.
            0L
        } else {
            nextSearchRequestGeneration()
        }
        filterContexts.update { contexts ->
            val context = contexts.getValue(filter)
            contexts + (filter to context.copy(
                searchQuery = acceptedQuery,
                searchGeneration = acceptedSearchGeneration,
                anchorConversationId = null,
            ))
        }
        // A new query clears the anchor both in the filter's context and in the exposed state, and
        // the command below carries no anchor.
        filterAnchorConversationId.value = null
        issueFilterViewportCommand(filter = filter, targetAnchorConversationId = null)
    }

    /** Re-issues the current search under a new generation. */
    fun retrySearch() {
        val filter = selectedFilter.value
        val context = filterContexts.value.getValue(filter)
        // A blank query has nothing to retry, so nothing changes.
        if (context.searchQuery.isNotBlank()) {
            // Only the generation changes; that still makes the selected context distinct, so the
            // paging and status flows restart with an equal query.
            val retryGeneration = nextSearchRequestGeneration()
            filterContexts.update { contexts ->
                contexts + (filter to context.copy(searchGeneration = retryGeneration))
            }
        }
    }

    /** Marks a one-effect viewport command complete without acknowledging a newer command for another filter. */
    fun consumeFilterViewportCommand(generation: Long) {
        // Clears only a matching command; for example, if command 3 is pending, a late
        // acknowledgement of command 2 leaves command 3 in place.
        if (filterViewportCommand.value?.generation == generation) {
            filterViewportCommand.value = null
        }
    }

    /** Opens the archived filter from the active list, parking the given anchor for the active filter. */
    fun openArchivedFromPull(anchorConversationId: Long?) {
        require(anchorConversationId == null || anchorConversationId > 0) {
            "anchorConversationId must be positive when present"
        }
        // From any filter other than ACTIVE the call does nothing, even after the anchor check
        // passed.
        if (selectedFilter.value != ConversationListFilter.ACTIVE) return
        selectFilter(
            filter = ConversationListFilter.ARCHIVED,
            currentAnchorConversationId = anchorConversationId,
        )
    }

    /** Toggles selection by target conversation identity, independent of sort and pagination order. */
    fun toggleSelection(chatId: Long) {
        // Selecting hides any revealed row actions.
        revealedActionChatId.value = null
        selectedChatIds.update { selected ->
            if (chatId in selected) selected - chatId else selected + chatId
        }
    }

    /** Cancels a selection without changing any durable conversation state. */
    fun clearSelection() {
        revealedActionChatId.value = null
        selectedChatIds.value = emptySet()
    }

    /**
     * Temporarily reveals or hides row actions; selection takes control of the row instead.
     * Non-positive ids are ignored.
     */
    fun revealAction(chatId: Long?) {
        // Null is always accepted and hides the actions; a positive id is refused while any row is
        // selected.
        if (chatId != null && (chatId <= 0 || selectedChatIds.value.isNotEmpty())) return
        revealedActionChatId.value = chatId
    }

    /** Inverts the row's current pin state through the repository. */
    fun togglePinned(conversation: Conversation) {
        // Toggles relative to the passed row snapshot, so a stale row sends the inverse of its
        // stale value.
        runAction(conversation.chatId) {
            repository.setPinned(conversation.chatId, !conversation.pinned)
        }
    }

    /** Inverts the row's current mute state through the repository. */
    fun toggleMuted(conversation: Conversation) {
        runAction(conversation.chatId) {
            repository.setMuted(conversation.chatId, !conversation.muted)
        }
    }

    /** Inverts the row's current archive state through the repository. */
    fun toggleArchived(conversation: Conversation) {
        runAction(conversation.chatId) {
            repository.setArchived(conversation.chatId, !conversation.archived)
        }
    }

    /** Deletes the conversation through the repository. */
    fun delete(conversation: Conversation) {
        runAction(conversation.chatId) { repository.delete(conversation.chatId) }
    }

    /** Runs at most one action per chat at a time and reports its outcome as a notice. */
    private fun runAction(
        chatId: Long,
        action: suspend () -> ConversationActionResult,
    ) {
        // Returns at once while the same chat already has an action running; other chats proceed
        // in parallel.
        if (chatId in actionChatIds.value) return
        revealedActionChatId.value = null
        viewModelScope.launch {
            actionChatIds.value = actionChatIds.value + chatId
            notice.value = null
            try {
                notice.value = when (val result = action()) {
                    // Applied clears the notice; every other outcome replaces it.
                    ConversationActionResult.Applied -> null
                    ConversationActionResult.MissingConversation -> ConversationNotice.ActionFailed(
                        reason = "conversation_missing",
                    )
                    ConversationActionResult.SkippedUnauthenticated -> ConversationNotice.SignInRequired
                    ConversationActionResult.TransportFailure -> ConversationNotice.ActionFailed(
                        reason = "transport_unavailable",
                    )
                    is ConversationActionResult.Rejected -> ConversationNotice.ActionFailed(
                        reason = result.message,
                    )
                }
            } catch (cause: CancellationException) {
                // Rethrows cancellation so it ends the coroutine instead of becoming an
                // ActionFailed notice.
                throw cause
            } catch (error: Exception) {
                notice.value = ConversationNotice.ActionFailed(
                    reason = error.message ?: error::class.java.simpleName,
                )
            } finally {
                // Removes only this chat id, in finally, so a failed or cancelled action does not
                // lock the row.
                actionChatIds.value = actionChatIds.value - chatId
            }
        }
    }

    private fun issueFilterViewportCommand(
        filter: ConversationListFilter,
        targetAnchorConversationId: Long?,
    ) {
        // The pre-increment makes each command's generation unique and larger than the last, which
        // consumeFilterViewportCommand relies on.
        val generation = ++filterViewportGeneration
        filterViewportCommand.value = ConversationFilterViewportCommand(
            generation = generation,
            filter = filter,
            anchorConversationId = targetAnchorConversationId,
        )
    }

    private fun nextSearchRequestGeneration(): Long = ++searchRequestGeneration

    /**
     * Per-filter state: the stored query, its request generation, and the anchor parked when the
     * filter was left.
     */
    internal data class ConversationFilterContext(
        val searchQuery: String = "",
        val searchGeneration: Long = 0L,
        val anchorConversationId: Long? = null,
    )

    internal data class SelectedFilterContext(
        val filter: ConversationListFilter,
        val context: ConversationFilterContext,
    ) {
        /**
         * Generation is not part of the query, so two contexts that differ only in generation ask
         * the repository for the same list.
         */
        fun asQuery(): ConversationListQuery = ConversationListQuery(
            filter = filter,
            searchQuery = context.searchQuery,
        )

        /**
         * Uses a default status; a non-blank query is shown as Loading under the current
         * generation.
         */
        fun pendingObservation(): ConversationListObservation = observationFor(
            status = ConversationListStatus(),
            searchState = if (context.searchQuery.isBlank()) {
                ConversationSearchState.Inactive
            } else {
                ConversationSearchState.Loading(context.searchQuery, context.searchGeneration)
            },
        )

        /**
         * The default search state comes from the local item count; for example query "ab",
         * generation 4 and 7 items give Results("ab", 4, 7), while 0 items give Empty.
         */
        fun observationFor(
            status: ConversationListStatus,
            searchState: ConversationSearchState =
                if (context.searchQuery.isBlank()) {
                    ConversationSearchState.Inactive
                } else if (status.localItemCount == 0) {
                    ConversationSearchState.Empty(context.searchQuery, context.searchGeneration)
                } else {
                    ConversationSearchState.Results(
                        context.searchQuery,
                        context.searchGeneration,
                        status.localItemCount,
                    )
                },
        ): ConversationListObservation = ConversationListObservation(
            filter = filter,
            searchQuery = context.searchQuery,
            searchGeneration = context.searchGeneration,
            status = status,
            searchState = searchState,
        )
    }

    internal data class ConversationListObservation(
        val filter: ConversationListFilter,
        val searchQuery: String,
        val searchGeneration: Long,
        val status: ConversationListStatus,
        val searchState: ConversationSearchState,
    ) {
        /**
         * True only when filter, query and generation all equal the selection's; the status is not
         * compared.
         */
        fun matches(selected: SelectedFilterContext): Boolean =
            filter == selected.filter &&
                searchQuery == selected.context.searchQuery &&
                searchGeneration == selected.context.searchGeneration
    }

    /**
     * Snapshot of the row flows; the field names match the uiState fields they are copied into.
     */
    internal data class RowInteractionState(
        val activeActions: Set<Long>,
        val selected: Set<Long>,
        val revealedActionChatId: Long?,
        val filterAnchorConversationId: Long?,
        val filterViewportCommand: ConversationFilterViewportCommand?,
    )
}
