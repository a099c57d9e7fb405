/*
 * Computes column-count changes for the media grid as copies of MediaGridUiState, kept within 2..6
 * columns. zoomIn and zoomOut change columnCount at once. pinch only stages a
 * transitionColumnCount, which settle later commits.
 */
package tech.pelmevex.matrixxchat.feature.chat

object MediaGridPolicy {
    const val MIN_COLUMNS = 2
    const val DEFAULT_COLUMNS = 3
    const val MAX_COLUMNS = 6
    const val DENSER_GRID_SCALE: Float = 1.01f
    const val WIDER_GRID_SCALE: Float = 0.99f

    fun zoomIn(current: MediaGridUiState): MediaGridUiState =
        current.copy(
            columnCount = (current.columnCount - 1).coerceAtLeast(MIN_COLUMNS),
            transitionColumnCount = null,
        )

    fun zoomOut(current: MediaGridUiState): MediaGridUiState =
        current.copy(
            columnCount = (current.columnCount + 1).coerceAtMost(MAX_COLUMNS),
            transitionColumnCount = null,
        )

    fun pinch(
        current: MediaGridUiState,
        cumulativeScale: Float,
        focalItemId: String,
        anchorOffsetPx: Int,
    ): MediaGridUiState {
        require(cumulativeScale.isFinite() && cumulativeScale > 0f) {
            "Media grid pinch scale must be finite and positive"
        }
        // An unknown focal id returns the state unchanged, because copying it in as the anchor
        // would fail MediaGridUiState's anchor check.
        if (current.items.none { it.mediaId == focalItemId }) {
            return current
        }

        // The step is measured from columnCount, not from any staged transition, so repeated
        // pinches move at most one column. For example, 3 columns at scale 1.2 gives 4, and scale
        // 0.995 keeps 3, which stages nothing.
        val targetColumns = when {
            cumulativeScale >= DENSER_GRID_SCALE ->
                (current.columnCount + 1).coerceAtMost(MAX_COLUMNS)
            cumulativeScale <= WIDER_GRID_SCALE ->
                (current.columnCount - 1).coerceAtLeast(MIN_COLUMNS)
            else -> current.columnCount
        }
        return current.copy(
            transitionColumnCount = targetColumns.takeIf { it != current.columnCount },
            anchorItemId = focalItemId,
            anchorOffsetPx = anchorOffsetPx,
        )
    }

    fun settle(current: MediaGridUiState): MediaGridUiState =
        current.copy(
            columnCount = current.transitionColumnCount ?: current.columnCount,
            transitionColumnCount = null,
        )
}
