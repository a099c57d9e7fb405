/*
 * Like the archive action, it receives the account graph only when invoked and returns the result
 * of setting the chat's muted flag.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.ConversationActionResult

internal class SessionConversationRepositorySetMutedClosure2(
    private val chatId: Long,
    private val muted: Boolean,
) : suspend (AccountGraph) -> ConversationActionResult {
    override suspend fun invoke(graph: AccountGraph): ConversationActionResult {
        return graph.conversationRepository.setMuted(chatId, muted)
    }
}
