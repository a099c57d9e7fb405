package tech.pelmevex.matrixxchat.session

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tech.pelmevex.matrixxchat.core.data.MessageTimeline

// Switches to the active graph's timeline, or emits an empty timeline while no graph is present.
class SessionMessageRepositoryObserveTimelineInlinedFlatMapLatestClosure(
    private val chatId: Long,
    private val threadScope: String,
    private val limit: Int,
) : suspend (FlowCollector<MessageTimeline>, AccountGraph?) -> Unit {
    /**
     * An empty MessageTimeline keeps the flow non-null without a graph; chatId, threadScope and
     * limit are fixed per closure, so changing them needs a new instance.
     */
    override suspend fun invoke(collector: FlowCollector<MessageTimeline>, graph: AccountGraph?) {
        collector.emitAll(
            graph?.observe { graph.messageRepository.observeTimeline(chatId, threadScope, limit) }
                ?: flowOf(MessageTimeline())
        )
    }
}
