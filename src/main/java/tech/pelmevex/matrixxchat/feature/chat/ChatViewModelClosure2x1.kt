/*
 * Persists each composer draft edit it receives by saving the edit's draft under the edit's chat
 * id in the view model's conversation repository.
 */
package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.feature.chat.ChatViewModel.DraftEdit

internal class ChatViewModelClosure2x1(
    private val viewModel: ChatViewModel
) : suspend (DraftEdit) -> Unit {
    override suspend fun invoke(edit: DraftEdit) {
        viewModel.conversationRepository.saveComposerDraft(
            chatId = edit.chatId,
            draft = edit.draft
        )
    }
}
