/*
 * Streams one chat's message undo state, built from the repository's pending undo and undo
 * feedback flows and tagged with the chat id.
 */
package tech.pelmevex.matrixxchat.feature.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

private suspend fun ChatViewModel.emitMessageUndoState(
    collector: FlowCollector<Pair<Long, MessageUndoUiState?>>,
    chatId: Long,
) {
    // combine emits nothing until both flows have produced a value, then recomputes the pair
    // whenever either flow emits.
    collector.emitAll(
        combine(
            messageRepository.observePendingMessageUndo(chatId),
            messageRepository.observeMessageUndoFeedback(chatId),
        ) { pendingUndo, undoFeedback ->
            chatId to messageUndoState(
                pendingUndo = pendingUndo,
                undoFeedback = undoFeedback,
            )
        },
    )
}
