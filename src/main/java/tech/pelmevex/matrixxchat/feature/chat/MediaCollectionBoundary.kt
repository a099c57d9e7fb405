/*
 * Enumerates the three boundary values that a MediaAdjacentLoadRequest carries alongside its
 * direction.
 */
package tech.pelmevex.matrixxchat.feature.chat

enum class MediaCollectionBoundary {
    UNKNOWN,
    HAS_MORE,
    COMPLETE,
}
