package tech.pelmevex.matrixxchat.feature.conversations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.compose.collectAsLazyPagingItems

/** The conversation list destination: binds ConversationsViewModel to ConversationsScreen. */
@Composable
fun ConversationsRoute(
    viewModel: ConversationsViewModel = hiltViewModel(),
    onOpenConversation: (chatId: Long, title: String) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val conversations = viewModel.conversations.collectAsLazyPagingItems()
    ConversationsScreen(
        uiState = uiState,
        conversations = conversations,
        onRefresh = viewModel::refresh,
        onSelectFilter = { filter, anchor -> viewModel.selectFilter(filter, currentAnchorConversationId = anchor) },
        onConsumeFilterViewportCommand = viewModel::consumeFilterViewportCommand,
        onSearchQueryChange = viewModel::updateSearchQuery,
        onRetrySearch = viewModel::retrySearch,
        onOpenArchivedFromPull = viewModel::openArchivedFromPull,
        onOpenConversation = onOpenConversation,
        onToggleSelection = viewModel::toggleSelection,
        onClearSelection = viewModel::clearSelection,
        onRevealAction = viewModel::revealAction,
        onTogglePinned = viewModel::togglePinned,
        onToggleMuted = viewModel::toggleMuted,
        onToggleArchived = viewModel::toggleArchived,
        onDelete = viewModel::delete,
    )
}
