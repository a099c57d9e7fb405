/*
 * Adapts a timeline flow into a flow of scoped timelines carrying the given chat id. Collecting it
 * collects the upstream flow anew through a fresh TimelineMapCollector.
 */
package tech.pelmevex.matrixxchat.feature.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tech.pelmevex.matrixxchat.core.data.MessageTimeline

internal fun Flow<MessageTimeline>.mapTimeline(chatId: Long): Flow<ChatViewModel.ScopedTimeline> = object : Flow<ChatViewModel.ScopedTimeline> {
    override suspend fun collect(collector: FlowCollector<ChatViewModel.ScopedTimeline>) {
        this@mapTimeline.collect(TimelineMapCollector(collector, chatId))
    }
}
