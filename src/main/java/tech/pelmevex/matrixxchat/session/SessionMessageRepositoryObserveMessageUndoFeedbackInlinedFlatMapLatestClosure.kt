package tech.pelmevex.matrixxchat.session

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tech.pelmevex.matrixxchat.core.data.MessageUndoFeedback

// Switches to the active graph's undo feedback, or emits null while no graph is present.
class SessionMessageRepositoryObserveMessageUndoFeedbackInlinedFlatMapLatestClosure(
    private val chatId: Long,
) : suspend (FlowCollector<MessageUndoFeedback?>, AccountGraph?) -> Unit {
    /**
     * emitAll suspends until the inner flow completes; when used with flatMapLatest, a new graph
     * cancels this collection, so feedback from a replaced graph stops arriving.
     */
    override suspend fun invoke(collector: FlowCollector<MessageUndoFeedback?>, graph: AccountGraph?) {
        collector.emitAll(
            graph?.observe { graph.messageRepository.observeMessageUndoFeedback(chatId) } ?: flowOf(null)
        )
    }
}
