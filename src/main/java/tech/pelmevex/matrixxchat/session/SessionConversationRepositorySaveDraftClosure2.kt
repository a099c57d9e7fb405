/*
 * Captures a graph, a chat id and draft text, so invoking it saves that text draft for that chat.
 */
package tech.pelmevex.matrixxchat.session

internal class SessionConversationRepositorySaveDraftClosure2(
    private val graph: AccountGraph,
    private val chatId: Long,
    private val text: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        graph.conversationRepository.saveDraft(chatId, text)
    }
}
