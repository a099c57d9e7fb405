/*
 * Turns an untyped upstream flow into a flow of optional undo feedback by wrapping the downstream
 * collector.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OfflineFirstMessageRepositoryObserveMessageUndoFeedbackFlow(
    private val upstream: Flow<Any?>,
) : Flow<MessageUndoFeedback?> {
    override suspend fun collect(collector: FlowCollector<MessageUndoFeedback?>) {
        // A null upstream value is still emitted downstream, as null feedback.
        upstream.collect(OfflineFirstMessageRepositoryObserveMessageUndoFeedbackCollector(collector))
    }
}
