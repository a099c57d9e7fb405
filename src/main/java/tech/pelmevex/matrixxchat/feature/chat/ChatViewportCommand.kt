/*
 * Chat viewport instructions, each carrying a generation number: jump to the bottom, restore a
 * saved anchor, or focus the item with a local id.
 */
package tech.pelmevex.matrixxchat.feature.chat

internal sealed interface ChatViewportCommand {
    val generation: Long

    data class Bottom(
        override val generation: Long,
    ) : ChatViewportCommand

    data class Restore(
        override val generation: Long,
        val anchor: MessageViewportAnchor,
    ) : ChatViewportCommand

    data class Focus(
        override val generation: Long,
        val localId: String,
    ) : ChatViewportCommand
}
