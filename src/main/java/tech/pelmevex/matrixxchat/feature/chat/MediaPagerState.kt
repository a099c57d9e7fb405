/*
 * Holds a cached window of media viewer items, the selected position in it and the paging status
 * at each end; construction fails unless the window is valid, so the derived properties can index
 * the list directly.
 */
package tech.pelmevex.matrixxchat.feature.chat

/**
 * Hot-window pager projection with stable identities and pagination boundaries.
 */
data class MediaPagerState(
    val items: List<MediaViewerItemUiModel>,
    val currentIndex: Int = 0,
    val olderBoundary: MediaCollectionBoundary = MediaCollectionBoundary.COMPLETE,
    val newerBoundary: MediaCollectionBoundary = MediaCollectionBoundary.COMPLETE,
    val loadingAdjacent: Boolean = false,
) {
    init {
        require(items.isNotEmpty()) { "Media pager must contain at least one item" }
        // Mapping to mediaId and removing duplicates shortens the list whenever two items share an
        // id, which fails this check.
        require(items.map { it.mediaId }.distinct().size == items.size) {
            "Media pager ids must be unique"
        }
        require(currentIndex in items.indices) { "Media pager index must address a cached item" }
    }

    val currentItem: MediaViewerItemUiModel get() = items[currentIndex]
    val canPagePrevious: Boolean get() = currentIndex > 0
    val canPageNext: Boolean get() = currentIndex < items.lastIndex
}
