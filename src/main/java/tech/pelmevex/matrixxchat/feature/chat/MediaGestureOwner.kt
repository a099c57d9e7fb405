/*
 * Enumerates the four values that a media gesture owner can take.
 */
package tech.pelmevex.matrixxchat.feature.chat

enum class MediaGestureOwner {
    NONE,
    TRANSFORM,
    DISMISS,
    PAGER,
}
