/*
 * Decides which selection actions are enabled. Forward, copy and delete need every selected
 * message to allow them, and cancel-send needs exactly one message.
 */
package tech.pelmevex.matrixxchat.feature.chat

object MessageSelectionActionPolicy {
    fun resolve(messages: List<MessageUiModel>): MessageSelectionActions {
        // An empty selection disables every action, because all() returns true for an empty list.
        if (messages.isEmpty()) {
            return MessageSelectionActions(false, false, false, false)
        }
        return MessageSelectionActions(
            forwardEnabled = messages.all { it.forwardAvailable },
            copyEnabled = messages.all { it.copyAvailable },
            deleteEnabled = messages.all { it.deleteAvailable },
            cancelSendEnabled = messages.size == 1 && messages.single().cancelSendAvailable
        )
    }
}
