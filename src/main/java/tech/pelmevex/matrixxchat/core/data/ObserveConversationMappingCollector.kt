package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.Conversation

internal class ObserveConversationMappingCollector<T>(
    private val downstream: FlowCollector<Conversation?>,
) : FlowCollector<T> {
    /**
     * The cast is unchecked; a null entity maps to null instead of throwing.
     */
    override suspend fun emit(value: T) {
        downstream.emit((value as ConversationEntity?)?.asExternalModel())
    }
}
