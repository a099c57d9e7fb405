package tech.pelmevex.matrixxchat.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * One ChatViewModel serves every chat entry (NavDisplay has no view-model decorator), so the
 * chat is opened each time this entry is shown.
 */
@Composable
fun ChatRoute(
    roomId: Long,
    title: String,
    onBack: () -> Unit,
) {
    val viewModel: ChatViewModel = hiltViewModel()
    // Keyed on roomId too, so moving to another room reopens the shared view model instead of
    // keeping the previous chat.
    LaunchedEffect(viewModel, roomId) {
        viewModel.open(roomId)
    }
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    ChatScreen(
        title = title,
        state = state,
        viewModel = viewModel,
        onBack = onBack,
    )
}
