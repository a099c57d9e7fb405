/*
 * Enumerates the three reasons that a MediaDismissCommand can carry for a dismissal.
 */
package tech.pelmevex.matrixxchat.feature.chat

enum class MediaDismissReason {
    DRAG_RELEASE,
    ACCESSIBILITY,
    BUTTON,
}
