/*
 * Turns pinch, pan, double-tap and accessibility zoom input into new MediaTransformState values,
 * clamping each computed scale to 0.75–4.0 and offset to ±4096. Scales at or below 1.01 count as
 * fit, so offsets are dropped and no gesture owner is set.
 */
package tech.pelmevex.matrixxchat.feature.chat

/** Deterministic transform arithmetic used by both touch and accessibility actions. */
object MediaTransformPolicy {
    const val MIN_ELASTIC_SCALE = 0.75f
    const val MAX_SCALE = 4.0f
    const val DOUBLE_TAP_SCALE = 2.5f
    const val FIT_SCALE = 1.0f
    const val OWNERSHIP_SCALE_THRESHOLD = 1.01f

    private const val MAX_OFFSET = 4096.0f
    private const val FOCAL_OFFSET_RANGE = 600.0f
    private const val ACCESSIBILITY_ZOOM_FACTOR = 1.5f

    fun transform(
        current: MediaTransformState,
        zoomChange: Float,
        panX: Float,
        panY: Float,
        focalX: Float,
        focalY: Float,
    ): MediaTransformState {
        require(zoomChange.isFinite() && zoomChange > 0.0f) { "Zoom change must be finite and positive" }
        require(panX.isFinite() && panY.isFinite()) { "Pan offsets must be finite" }

        // The scale is multiplied and then clamped: 3.0 × 1.5 = 4.5 becomes 4.0, and 1.0 × 0.5 =
        // 0.5 becomes 0.75.
        val scale = (current.scale * zoomChange).coerceIn(MIN_ELASTIC_SCALE, MAX_SCALE)
        val ownedByTransform = scale > OWNERSHIP_SCALE_THRESHOLD
        return MediaTransformState(
            scale = scale,
            offsetX = if (ownedByTransform) (current.offsetX + panX).coerceIn(-MAX_OFFSET, MAX_OFFSET) else 0.0f,
            offsetY = if (ownedByTransform) (current.offsetY + panY).coerceIn(-MAX_OFFSET, MAX_OFFSET) else 0.0f,
            focalX = focalX.coerceIn(0.0f, 1.0f),
            focalY = focalY.coerceIn(0.0f, 1.0f),
            gestureOwner = if (ownedByTransform) MediaGestureOwner.TRANSFORM else MediaGestureOwner.NONE,
        )
    }

    /**
     * Toggles between the default state and a 2.5 zoom.
     */
    fun doubleTap(current: MediaTransformState, focalX: Float, focalY: Float): MediaTransformState =
        if (current.scale > OWNERSHIP_SCALE_THRESHOLD) {
            fit()
        } else {
            val normalizedX = focalX.coerceIn(0.0f, 1.0f)
            val normalizedY = focalY.coerceIn(0.0f, 1.0f)
            MediaTransformState(
                scale = DOUBLE_TAP_SCALE,
                offsetX = ((0.5f - normalizedX) * FOCAL_OFFSET_RANGE).coerceIn(-MAX_OFFSET, MAX_OFFSET),
                offsetY = ((0.5f - normalizedY) * FOCAL_OFFSET_RANGE).coerceIn(-MAX_OFFSET, MAX_OFFSET),
                focalX = normalizedX,
                focalY = normalizedY,
                gestureOwner = MediaGestureOwner.TRANSFORM,
            )
        }

    fun zoomIn(current: MediaTransformState): MediaTransformState =
        if (current.scale > OWNERSHIP_SCALE_THRESHOLD) {
            // When already zoomed, this multiplies by 1.5 around the center, so 2.5 becomes 3.75
            // and then 4.0 at the cap. From fit, the first step goes straight to 2.5 through a
            // centered double tap.
            transform(current, ACCESSIBILITY_ZOOM_FACTOR, 0.0f, 0.0f, 0.5f, 0.5f)
        } else {
            doubleTap(current, 0.5f, 0.5f)
        }

    fun zoomOut(): MediaTransformState = fit()

    /**
     * A near-fit result snaps back to the default state; any other state keeps its values and is
     * marked as owning the gesture.
     */
    fun settle(current: MediaTransformState): MediaTransformState =
        if (current.scale <= OWNERSHIP_SCALE_THRESHOLD) fit() else current.copy(gestureOwner = MediaGestureOwner.TRANSFORM)

    fun fit(): MediaTransformState = MediaTransformState()
}
