/*
 * Tags each emitted message timeline with the fixed chat id. It forwards the result downstream as
 * a scoped timeline, one emission for each upstream value.
 */
package tech.pelmevex.matrixxchat.feature.chat

import kotlinx.coroutines.flow.FlowCollector
import tech.pelmevex.matrixxchat.core.data.MessageTimeline

internal class TimelineMapCollector(
    private val collector: FlowCollector<ChatViewModel.ScopedTimeline>,
    private val chatId: Long,
) : FlowCollector<MessageTimeline> {
    override suspend fun emit(value: MessageTimeline) {
        collector.emit(ChatViewModel.ScopedTimeline(chatId = chatId, timeline = value))
    }
}
