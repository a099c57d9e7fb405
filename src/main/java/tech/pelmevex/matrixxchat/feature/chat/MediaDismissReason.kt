package tech.pelmevex.matrixxchat.feature.chat

/**
 * What triggered a media dismiss.
 */
internal enum class MediaDismissReason {
    DRAG_RELEASE,
    ACCESSIBILITY,
    BUTTON,
}
