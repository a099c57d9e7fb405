/*
 * Turns each emitted list of conversation entities into a list of model conversations and passes
 * it downstream.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.Conversation

internal class ObserveShareDestinationsMappingCollector(
    private val downstream: FlowCollector<List<Conversation>>,
) : FlowCollector<List<ConversationEntity>> {
    /**
     * An empty list maps to an empty list.
     */
    override suspend fun emit(value: List<ConversationEntity>) {
        // The mapping keeps size and order, so three entities become three conversations in the
        // same positions, each time in a new list.
        downstream.emit(value.map(ConversationEntity::asExternalModel))
    }
}
