/*
 * Turns touch gestures on the media viewer into new immutable viewer states or final outcomes. A
 * gesture runs begin, then any number of drag calls, then release or cancel. Each drag call adds
 * its deltas to the drag state, and the first drag call fixes which gesture owner handles the
 * rest. release reads that owner to dismiss the viewer, move the pager or reset. page can also be
 * called directly, and it asks for adjacent items when the target falls outside the loaded list.
 */
package tech.pelmevex.matrixxchat.feature.chat

import kotlin.math.abs

object MediaViewerGesturePolicy {
    /**
     * The owner starts as NONE only when the media is at fit; a zoomed transform claims the
     * gesture as TRANSFORM, so later drag calls ignore it. Drag offsets reset to zero.
     */
    fun begin(current: MediaViewerUiState): MediaViewerUiState =
        current.copy(
            transform = current.transform.copy(
                gestureOwner = if (current.transform.isFit) MediaGestureOwner.NONE else MediaGestureOwner.TRANSFORM
            ),
            drag = MediaDragState(0f, 0f, false)
        )

    fun drag(current: MediaViewerUiState, deltaXdp: Float, deltaYdp: Float): MediaViewerUiState {
        require(deltaXdp.isFinite() && deltaYdp.isFinite()) { "Media drag deltas must be finite" }
        // While zoomed, editing or owned by TRANSFORM, the state comes back unchanged, so offsets
        // do not build up.
        if (!current.transform.isFit || current.editing) return current
        if (current.transform.gestureOwner == MediaGestureOwner.TRANSFORM) return current
        val dragXdp = current.drag.dragXdp + deltaXdp
        val dragYdp = current.drag.dragYdp + deltaYdp
        val owner = when (current.transform.gestureOwner) {
            // The owner is chosen once from the summed offsets. After that, DISMISS or PAGER stays
            // for the whole gesture, even if the direction changes.
            MediaGestureOwner.NONE -> resolveOwner(dragXdp, dragYdp)
            MediaGestureOwner.TRANSFORM -> MediaGestureOwner.TRANSFORM
            MediaGestureOwner.DISMISS,
            MediaGestureOwner.PAGER -> current.transform.gestureOwner
        }
        // dismissArmed is worked out again on every call, so dragging back up disarms it. For
        // example, with owner DISMISS, dragY 35 is armed; a delta of -10 gives 25, which is not
        // armed.
        return current.copy(
            transform = current.transform.copy(gestureOwner = owner),
            drag = MediaDragState(
                dragXdp = dragXdp,
                dragYdp = dragYdp,
                dismissArmed = owner == MediaGestureOwner.DISMISS && dragYdp >= DISMISS_DISTANCE_DP
            )
        )
    }

    fun cancel(current: MediaViewerUiState): MediaViewerUiState =
        current.copy(
            transform = current.transform.copy(
                gestureOwner = if (current.transform.isFit) MediaGestureOwner.NONE else MediaGestureOwner.TRANSFORM
            ),
            drag = MediaDragState(0f, 0f, false)
        )

    /**
     * A DISMISS gesture closes the viewer only if it is armed, and otherwise resets through
     * cancel. A PAGER drag of at least 48 dp either way pages; anything else resets.
     */
    fun release(current: MediaViewerUiState): MediaViewerGestureResult = when {
        current.transform.gestureOwner == MediaGestureOwner.DISMISS -> {
            if (current.drag.dismissArmed) {
                MediaViewerGestureResult.Dismiss(
                    MediaDismissCommand(
                        mediaId = current.mediaId,
                        reason = MediaDismissReason.DRAG_RELEASE,
                        restoreTimelineAnchor = current.restoreTimelineAnchor
                    )
                )
            } else {
                MediaViewerGestureResult.Updated(cancel(current))
            }
        }
        current.transform.gestureOwner == MediaGestureOwner.PAGER &&
            abs(current.drag.dragXdp) >= PAGE_COMMIT_DISTANCE_DP -> {
            page(
                current,
                if (current.drag.dragXdp < 0f) {
                    MediaPageDirection.NEXT
                } else {
                    MediaPageDirection.PREVIOUS
                }
            )
        }
        else -> MediaViewerGestureResult.Updated(cancel(current))
    }

    fun page(current: MediaViewerUiState, direction: MediaPageDirection): MediaViewerGestureResult {
        // The target is one step from the current index and may fall outside the list; index 0
        // with PREVIOUS gives -1.
        val targetIndex = current.pager.currentIndex + if (direction == MediaPageDirection.NEXT) 1 else -1
        val reset = cancel(current)
        // Inside the list, the pager moves there, the transform goes back to fit, the grid is
        // cleared and loadingAdjacent is set to false.
        if (targetIndex in current.pager.items.indices) {
            return MediaViewerGestureResult.Updated(
                reset.copy(
                    pager = reset.pager.copy(currentIndex = targetIndex, loadingAdjacent = false),
                    transform = MediaTransformPolicy.fit(),
                    grid = null
                )
            )
        }

        // Outside the list, the boundary in that direction decides. COMPLETE returns only the
        // reset state. Any other boundary also returns a load request and leaves the index
        // unchanged.
        val boundary = when (direction) {
            MediaPageDirection.PREVIOUS -> current.pager.olderBoundary
            MediaPageDirection.NEXT -> current.pager.newerBoundary
        }
        return if (boundary == MediaCollectionBoundary.COMPLETE) {
            MediaViewerGestureResult.Updated(reset)
        } else {
            MediaViewerGestureResult.LoadAdjacent(
                state = reset,
                request = MediaAdjacentLoadRequest(current.mediaId, direction, boundary)
            )
        }
    }

    /**
     * Gives DISMISS only for a downward drag whose vertical distance is at least twice its
     * horizontal distance; otherwise PAGER. For example, (10, 25) gives DISMISS, (10, 15) gives
     * PAGER, (0, 5) gives DISMISS and (0, 0) gives PAGER.
     */
    private fun resolveOwner(dragXdp: Float, dragYdp: Float): MediaGestureOwner {
        val horizontalDistance = abs(dragXdp)
        // With no horizontal motion, the ratio becomes infinite, so any downward motion counts as
        // vertical without dividing by zero.
        val verticalDominance = if (horizontalDistance == 0f) {
            Float.POSITIVE_INFINITY
        } else {
            dragYdp / horizontalDistance
        }
        return when {
            dragYdp > 0f && verticalDominance >= VERTICAL_DOMINANCE_RATIO -> MediaGestureOwner.DISMISS
            else -> MediaGestureOwner.PAGER
        }
    }

    /**
     * Distances are in dp: dismiss arms at 30 down, and a page commits at 48 sideways.
     */
    const val DISMISS_DISTANCE_DP = 30f
    const val PAGE_COMMIT_DISTANCE_DP = 48f
    const val VERTICAL_DOMINANCE_RATIO = 2f
}
