/*
 * Captures a graph, chat, text and thread scope so that a later no-argument call sends that text
 * through the graph's message repository.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.model.Message

internal class SessionMessageRepositorySendTextClosure2(
    private val graph: AccountGraph,
    private val chatId: Long,
    private val text: String,
    private val threadScope: String,
) : suspend () -> Message {
    override suspend fun invoke(): Message =
        graph.messageRepository.sendText(chatId, text, threadScope)
}
