/*
 * Tags a pending message undo and its feedback, either of which may be null, with the chat id
 * fixed at construction, so that ChatContent can discard undo state that belongs to another chat.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.data.MessageUndoFeedback
import tech.pelmevex.matrixxchat.core.data.PendingMessageUndo
import tech.pelmevex.matrixxchat.feature.chat.ChatViewModel.ScopedMessageUndoState

internal class ChatViewModelMessageUndoStateClosure1x1(
    private val chatId: Long
) : suspend (PendingMessageUndo?, MessageUndoFeedback?) -> ScopedMessageUndoState {
    override suspend fun invoke(
        value: PendingMessageUndo?,
        value2: MessageUndoFeedback?
    ): ScopedMessageUndoState {
        return ScopedMessageUndoState(
            chatId = chatId,
            pending = value,
            feedback = value2
        )
    }
}
