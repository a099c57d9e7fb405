/*
 * Wraps a flow of nullable conversation entities and re-emits each one as a model conversation,
 * with the conversion done only while the flow is collected.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.Conversation

internal class ObserveConversationFlow(
    private val upstream: Flow<ConversationEntity?>,
) : Flow<Conversation?> {
    override suspend fun collect(collector: FlowCollector<Conversation?>) {
        // Each collection makes its own mapping collector, so separate collectors share no state.
        upstream.collect(ObserveConversationMappingCollector(collector))
    }
}
