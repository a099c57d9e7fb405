/*
 * Wraps a flow of conversation entity lists and re-emits each list as model conversations, with
 * the mapping done only while the flow is collected.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.Conversation

internal class ObserveShareDestinationsFlow(
    private val upstream: Flow<List<ConversationEntity>>,
) : Flow<List<Conversation>> {
    override suspend fun collect(collector: FlowCollector<List<Conversation>>) {
        // Each collection gets its own mapping collector wrapping that collector.
        upstream.collect(ObserveShareDestinationsMappingCollector(collector))
    }
}
