package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.UndoLocalMessageSendResult

/** Undoes a locally sent message through the account's message repository. */
internal class SessionMessageRepositoryUndoLocalMessageSendClosure2(
    private val graph: AccountGraph,
    private val actionId: String,
) : suspend () -> UndoLocalMessageSendResult {
    /**
     * The repository is read from the graph on each invocation rather than captured when the
     * closure is built.
     */
    override suspend fun invoke(): UndoLocalMessageSendResult =
        graph.messageRepository.undoLocalMessageSend(actionId)
}
