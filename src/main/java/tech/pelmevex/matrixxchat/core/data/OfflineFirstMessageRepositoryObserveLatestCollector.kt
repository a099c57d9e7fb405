package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.model.Message

/** Maps each [MessageTimeline] to its message list before passing it downstream. */
class OfflineFirstMessageRepositoryObserveLatestCollector<T>(
    private val downstream: FlowCollector<List<Message>>,
) : FlowCollector<T> {
    override suspend fun emit(`value`: T) {
        // The unchecked cast throws ClassCastException if upstream emits anything other than a
        // MessageTimeline.
        val messages = (value as MessageTimeline).messages
        // Emits once per upstream value, so an unchanged timeline still produces a repeated list.
        downstream.emit(messages)
    }
}
