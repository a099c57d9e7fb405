/*
 * Converts each received conversation entity to its model form and passes it on, suspending until
 * the downstream collector has taken it.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.Conversation

internal class ObserveConversationMappingCollector(
    private val downstream: FlowCollector<Conversation?>,
) : FlowCollector<ConversationEntity?> {
    /**
     * A null entity maps to null instead of throwing.
     */
    override suspend fun emit(value: ConversationEntity?) {
        // Values go out in upstream order, one at a time, with no buffering.
        downstream.emit(value?.asExternalModel())
    }
}
