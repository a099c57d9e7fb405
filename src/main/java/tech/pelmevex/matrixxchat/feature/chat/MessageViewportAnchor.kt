/*
 * Pairs a message's local id with a pixel offset as one immutable value.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class MessageViewportAnchor(
    val localId: String,
    val offsetPx: Int,
)
