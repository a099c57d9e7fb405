/*
 * Holds the full media viewer state. mediaId, label and restoreTimelineAnchor are computed from
 * the pager's current item each time they are read, so paging changes them. The anchor points at
 * the source message with a zero pixel offset.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class MediaViewerUiState(
    val pager: MediaPagerState,
    val transform: MediaTransformState = MediaTransformState(),
    val drag: MediaDragState = MediaDragState(),
    val editing: Boolean = false,
    val grid: MediaGridUiState? = null
) {
    val mediaId: String
        get() = pager.currentItem.mediaId

    val label: String
        get() = pager.currentItem.label

    val restoreTimelineAnchor: MessageViewportAnchor
        get() = MessageViewportAnchor(
            localId = pager.currentItem.sourceMessageLocalId,
            offsetPx = 0
        )
}
