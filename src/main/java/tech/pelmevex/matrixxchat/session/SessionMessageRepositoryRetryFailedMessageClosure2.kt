/*
 * Captures a graph, chat id and local message id so that a later no-argument call retries that
 * failed message on the graph's repository.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.MessageRetryResult

internal class SessionMessageRepositoryRetryFailedMessageClosure2(
    private val graph: AccountGraph,
    private val chatId: Long,
    private val messageLocalId: String,
) : suspend () -> MessageRetryResult {
    override suspend fun invoke(): MessageRetryResult =
        graph.messageRepository.retryFailedMessage(chatId, messageLocalId)
}
