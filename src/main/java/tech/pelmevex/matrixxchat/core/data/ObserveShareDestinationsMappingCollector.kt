package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.Conversation

internal class ObserveShareDestinationsMappingCollector<T>(
    private val downstream: FlowCollector<List<Conversation>>,
) : FlowCollector<T> {
    /**
     * The unchecked cast fails only on element access; an empty list maps to an empty list.
     */
    override suspend fun emit(value: T) {
        downstream.emit((value as List<ConversationEntity>).map(ConversationEntity::asExternalModel))
    }
}
