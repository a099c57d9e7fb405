package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity

/** Maps each undo action entity, if any, to its feedback before passing it downstream. */
class OfflineFirstMessageRepositoryObserveMessageUndoFeedbackCollector<T>(
    private val downstream: FlowCollector<MessageUndoFeedback?>,
) : FlowCollector<T> {
    override suspend fun emit(`value`: T) {
        // A null value becomes null feedback; a non-null value of another type throws
        // ClassCastException.
        val action = value as MessageUndoActionEntity?
        val feedback = action?.asUndoFeedback()
        // Null is forwarded too, so collectors see when the undo action disappears.
        downstream.emit(feedback)
    }
}
