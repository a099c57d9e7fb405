/*
 * Holds one on/off flag per selection action, with every action off by default, and maps each
 * action to its flag.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class MessageSelectionActions(
    val forwardEnabled: Boolean = false,
    val copyEnabled: Boolean = false,
    val deleteEnabled: Boolean = false,
    val cancelSendEnabled: Boolean = false
) {
    /**
     * This when has no else branch, so it must cover every action, and a new action will not
     * compile until it is mapped here.
     */
    fun isEnabled(action: MessageSelectionAction): Boolean = when (action) {
        MessageSelectionAction.FORWARD -> forwardEnabled
        MessageSelectionAction.COPY -> copyEnabled
        MessageSelectionAction.DELETE -> deleteEnabled
        MessageSelectionAction.CANCEL_SEND -> cancelSendEnabled
    }
}
