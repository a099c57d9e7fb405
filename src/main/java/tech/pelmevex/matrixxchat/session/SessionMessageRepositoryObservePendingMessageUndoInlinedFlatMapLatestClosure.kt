package tech.pelmevex.matrixxchat.session

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tech.pelmevex.matrixxchat.core.data.PendingMessageUndo

// Switches to the active graph's pending undo, or emits null while no graph is present.
class SessionMessageRepositoryObservePendingMessageUndoInlinedFlatMapLatestClosure(
    private val chatId: Long,
) : suspend (FlowCollector<PendingMessageUndo?>, AccountGraph?) -> Unit {
    /**
     * Null stands for both "no graph" and "nothing pending", so collectors cannot tell a
     * signed-out state from an idle one.
     */
    override suspend fun invoke(collector: FlowCollector<PendingMessageUndo?>, graph: AccountGraph?) {
        collector.emitAll(
            graph?.observe { graph.messageRepository.observePendingMessageUndo(chatId) } ?: flowOf(null)
        )
    }
}
