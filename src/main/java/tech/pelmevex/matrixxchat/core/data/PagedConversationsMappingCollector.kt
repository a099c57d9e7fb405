/*
 * Changes a paged stream of conversation entities into pages of model conversations as each paging
 * snapshot goes by.
 */
package tech.pelmevex.matrixxchat.core.data

import androidx.paging.PagingData
import androidx.paging.map

import kotlinx.coroutines.flow.FlowCollector

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.Conversation

internal class PagedConversationsMappingCollector<T>(
    private val downstream: FlowCollector<PagingData<Conversation>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The value is cast to paged entities, and a value that is not PagingData throws
        // ClassCastException; PagingData.map converts items as pages load.
        downstream.emit((value as PagingData<ConversationEntity>).map { it.asExternalModel() })
    }
}
