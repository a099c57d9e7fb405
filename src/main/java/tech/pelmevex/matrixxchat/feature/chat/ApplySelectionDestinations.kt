package tech.pelmevex.matrixxchat.feature.chat

import tech.pelmevex.matrixxchat.core.model.Conversation

/**
 * Every destination is offered as sendable with an unconfirmed capability, whatever the conversation actually
 * is.
 */
internal fun ChatViewModel.applySelectionDestinations(
    sourceChatId: Long,
    destinations: List<Conversation>,
) {
    // An empty destinations list is still passed on as an empty list.
    applyForwardDestinations(
        sourceChatId = sourceChatId,
        destinations = destinations.map { destination ->
            ForwardDestinationUiModel(
                chatId = destination.chatId,
                title = destination.title,
                canSend = true,
                capabilityTrusted = false,
            )
        },
    )
}
