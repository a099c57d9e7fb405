package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.ConversationActionResult

// Pins or unpins a conversation through the given account graph's repository.
internal class SessionConversationRepositorySetPinnedClosure2(
    private val chatId: Long,
    private val pinned: Boolean,
) : suspend (AccountGraph) -> ConversationActionResult {
    /**
     * Captures chatId and pinned at construction, so every invocation applies the same target
     * state to whichever graph is passed.
     */
    override suspend fun invoke(graph: AccountGraph): ConversationActionResult =
        graph.conversationRepository.setPinned(chatId, pinned)
}
