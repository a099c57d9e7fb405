/*
 * Binds an account graph, chat id and composer draft, so that invoking it later saves that draft
 * for that chat.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.model.ComposerDraft

internal class SessionConversationRepositorySaveComposerDraftClosure2(
    private val graph: AccountGraph,
    private val chatId: Long,
    private val draft: ComposerDraft,
) : suspend () -> Unit {
    override suspend fun invoke() {
        graph.conversationRepository.saveComposerDraft(chatId, draft)
    }
}
