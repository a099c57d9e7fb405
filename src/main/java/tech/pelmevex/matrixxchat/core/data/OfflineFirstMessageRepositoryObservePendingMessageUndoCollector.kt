package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity

/** Maps each undo action entity, if any, to a pending undo before passing it downstream. */
class OfflineFirstMessageRepositoryObservePendingMessageUndoCollector<T>(
    private val downstream: FlowCollector<PendingMessageUndo?>,
) : FlowCollector<T> {
    override suspend fun emit(`value`: T) {
        // Nullable cast: null passes through as no pending undo, other types throw
        // ClassCastException.
        val action = value as MessageUndoActionEntity?
        val undo = action?.asPendingMessageUndo()
        // Null is emitted as well, letting collectors clear a pending undo.
        downstream.emit(undo)
    }
}
