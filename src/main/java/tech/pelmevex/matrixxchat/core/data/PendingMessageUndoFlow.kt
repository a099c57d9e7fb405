/*
 * Wraps an upstream flow of pending undo state and re-emits each value unchanged, nulls included,
 * to the collector.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PendingMessageUndoFlow(
    private val upstream: Flow<PendingMessageUndo?>,
) : Flow<PendingMessageUndo?> {
    override suspend fun collect(collector: FlowCollector<PendingMessageUndo?>) {
        upstream.collect { value -> collector.emit(value) }
    }
}
