/*
 * Converts a stored conversation row into the Conversation model as a suspend function object, so
 * it can be passed straight to PagingData.map.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.Conversation

internal object ConversationEntityMapper : suspend (ConversationEntity) -> Conversation {
    override suspend fun invoke(entity: ConversationEntity): Conversation = entity.asExternalModel()
}
