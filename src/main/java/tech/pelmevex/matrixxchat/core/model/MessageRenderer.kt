/*
 * Serializable set of renderer kinds for a message, covering content types, unavailable or
 * redacted placeholders and system events.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class MessageRenderer {
    TEXT,
    LINK,
    IMAGE,
    GIF,
    VOICE,
    VIDEO,
    STICKER,
    FILE,
    ALBUM,
    FORWARD,
    LOCATION,
    CONTACT_CARD,
    INVITE_CARD,
    MARKDOWN_SAFE,
    IMAGE_WITH_TEXT,
    TASK,
    DICE,
    POLL,
    COMPANY_CARD,
    INFO_CARD,
    PLUGIN_UNAVAILABLE,
    FINANCIAL_REDACTED,
    BURN_AFTER_READ_UNAVAILABLE,
    VIEW_ONCE_UNAVAILABLE,
    CALL_EVENT,
    SYSTEM_EVENT,
    HIDDEN_EFFECT,
    LOCAL_DECORATION,
    /**
     * kotlinx.serialization writes these constants by name, so renaming one changes encoded
     * values.
     */
    UNSUPPORTED,
}
