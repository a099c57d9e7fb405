/*
 * Captures a graph, chat, recording draft and thread scope so that a later no-argument call
 * prepares that voice message.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.VoiceMessagePreparationResult
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft

internal class SessionMessageRepositoryPrepareVoiceMessageClosure2(
    private val graph: AccountGraph,
    private val chatId: Long,
    private val draft: ComposerRecordingDraft,
    private val threadScope: String,
) : suspend () -> VoiceMessagePreparationResult {
    /**
     * Passes every captured value in order and returns the repository's result as is.
     */
    override suspend fun invoke(): VoiceMessagePreparationResult =
        graph.messageRepository.prepareVoiceMessage(chatId, draft, threadScope)
}
