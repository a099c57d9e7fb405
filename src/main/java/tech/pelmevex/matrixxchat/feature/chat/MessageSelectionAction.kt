/*
 * Actions that can be offered on selected chat messages.
 */
package tech.pelmevex.matrixxchat.feature.chat

enum class MessageSelectionAction {
    FORWARD,
    COPY,
    DELETE,
    CANCEL_SEND
}
