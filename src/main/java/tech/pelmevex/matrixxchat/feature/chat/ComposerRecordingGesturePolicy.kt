/*
 * Maps a recording cancel-slide distance in dp to a progress fraction and an armed flag.
 */
package tech.pelmevex.matrixxchat.feature.chat

import kotlin.ranges.coerceIn

internal object ComposerRecordingGesturePolicy {
    const val CANCEL_DISTANCE_DP = 80f

    fun evaluate(cancelSlideDistanceDp: Float): ComposerRecordingGestureEvaluation {
        require(cancelSlideDistanceDp.isFinite()) { "Cancel slide distance must be finite" }
        // For example, 40 gives progress 0.5, 120 clamps to 1 and arms, and a negative value gives
        // 0.
        val bounded = cancelSlideDistanceDp.coerceIn(0f, CANCEL_DISTANCE_DP)
        return ComposerRecordingGestureEvaluation(
            cancelProgress = bounded / CANCEL_DISTANCE_DP,
            cancelArmed = cancelSlideDistanceDp >= CANCEL_DISTANCE_DP,
        )
    }
}
