/*
 * Holds a graph, chat id and recording draft and, when invoked, saves that recording draft for the
 * chat through the conversation repository.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft

internal class SessionConversationRepositorySaveRecordingDraftClosure2(
    private val graph: AccountGraph,
    private val chatId: Long,
    private val draft: ComposerRecordingDraft,
) : suspend () -> Unit {
    override suspend fun invoke() {
        graph.conversationRepository.saveRecordingDraft(chatId, draft)
    }
}
