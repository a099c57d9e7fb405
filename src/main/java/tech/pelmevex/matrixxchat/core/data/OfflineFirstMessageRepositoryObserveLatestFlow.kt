/*
 * Turns an untyped upstream flow into a flow of message lists by wrapping the downstream collector
 * once per collection.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.model.Message

class OfflineFirstMessageRepositoryObserveLatestFlow(
    private val upstream: Flow<Any?>,
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        // Each upstream value is cast to a timeline before its messages go downstream.
        upstream.collect(OfflineFirstMessageRepositoryObserveLatestCollector(collector))
    }
}
