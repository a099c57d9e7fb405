/*
 * The single input surface the composer shows: none, keyboard, emoji picker or attachments.
 */
package tech.pelmevex.matrixxchat.feature.chat

enum class ComposerInputSurface {
    NONE,
    IME,
    EMOJI,
    ATTACHMENTS,
}
