/*
 * Wraps a message-list flow so that each collection reads the source through a
 * ReversedTimelineCollector and receives every list reversed; nothing runs until collected.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity

class ReversedTimelineFlow(
    private val source: Flow<List<MessageEntity>>,
) : Flow<List<MessageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<MessageEntity>>) {
        source.collect(ReversedTimelineCollector(collector))
    }
}
