/*
 * Passes every message list on to the wrapped collector in reverse order; ReversedTimelineFlow
 * installs it around each downstream collector.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity

class ReversedTimelineCollector(
    private val downstream: FlowCollector<List<MessageEntity>>,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        downstream.emit(value.asReversed())
    }
}
