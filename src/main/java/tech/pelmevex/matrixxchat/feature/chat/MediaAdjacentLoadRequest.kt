/*
 * Carries a media id together with a paging direction and a collection boundary.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class MediaAdjacentLoadRequest(
    val mediaId: String,
    val direction: MediaPageDirection,
    val boundary: MediaCollectionBoundary,
)
