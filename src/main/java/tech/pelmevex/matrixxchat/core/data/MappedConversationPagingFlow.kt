/*
 * Turns a flow of paged conversation rows into a flow of paged Conversation models, mapping every
 * row through ConversationEntityMapper.
 */
package tech.pelmevex.matrixxchat.core.data

import androidx.paging.PagingData
import androidx.paging.map
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.Conversation

class MappedConversationPagingFlow(
    private val source: Flow<PagingData<ConversationEntity>>,
) : Flow<PagingData<Conversation>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Conversation>>) {
        // Each PagingData is wrapped by map rather than collected, so rows are converted only as
        // the pager loads them.
        source.collect { value -> collector.emit(value.map(ConversationEntityMapper)) }
    }
}
