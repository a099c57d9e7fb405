/*
 * Describes the zoom, pan and focal point of one media view. The init block rejects non-finite
 * values, a scale outside 0.75–4.0 and focal coordinates outside 0–1, so callers must clamp before
 * building it. Offsets only need to be finite.
 */
package tech.pelmevex.matrixxchat.feature.chat

/** Transform state; all scale and offset arithmetic has explicit bounds. */
data class MediaTransformState(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val focalX: Float = 0.5f,
    val focalY: Float = 0.5f,
    val gestureOwner: MediaGestureOwner = MediaGestureOwner.NONE,
) {
    init {
        require(
            scale.isFinite() &&
                scale in MediaTransformPolicy.MIN_ELASTIC_SCALE..MediaTransformPolicy.MAX_SCALE
        ) { "Media scale must be finite and bounded" }
        require(offsetX.isFinite() && offsetY.isFinite()) { "Media offsets must be finite" }
        require(focalX.isFinite() && focalX in 0f..1f) { "Media focal X must be normalized" }
        require(focalY.isFinite() && focalY in 0f..1f) { "Media focal Y must be normalized" }
    }

    /**
     * A scale of 1.005 still counts as fit.
     */
    val isFit: Boolean get() = scale <= MediaTransformPolicy.OWNERSHIP_SCALE_THRESHOLD
}
