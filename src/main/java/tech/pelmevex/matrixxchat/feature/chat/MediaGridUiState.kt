/*
 * Immutable grid state whose init rejects an empty item list, duplicate media ids, column counts
 * outside MediaGridPolicy's range and an anchor id missing from items. Each copy runs these checks
 * again, so bad updates fail at once.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class MediaGridUiState(
    val items: List<MediaViewerItemUiModel>,
    val columnCount: Int = MediaGridPolicy.DEFAULT_COLUMNS,
    val transitionColumnCount: Int? = null,
    val anchorItemId: String,
    val anchorOffsetPx: Int = 0,
) {
    init {
        require(items.isNotEmpty()) { "Media grid must contain at least one item" }
        require(items.map { it.mediaId }.distinct().size == items.size) {
            "Media grid ids must be unique"
        }
        require(columnCount in MediaGridPolicy.MIN_COLUMNS..MediaGridPolicy.MAX_COLUMNS) {
            "Media grid column count is outside the supported range"
        }
        require(
            transitionColumnCount == null ||
                transitionColumnCount in MediaGridPolicy.MIN_COLUMNS..MediaGridPolicy.MAX_COLUMNS,
        ) {
            "Media grid transition column count is outside the supported range"
        }
        require(items.any { it.mediaId == anchorItemId }) {
            "Media grid anchor must address a cached item"
        }
    }

    /**
     * While a pinch is in progress, the staged transition count is rendered before settle commits
     * it.
     */
    val renderedColumnCount: Int
        get() = transitionColumnCount ?: columnCount
}
