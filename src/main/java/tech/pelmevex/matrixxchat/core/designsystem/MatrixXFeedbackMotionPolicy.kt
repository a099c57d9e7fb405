/*
 * Gives feedback animation durations and checks, from elapsed time, whether a transition has
 * finished, with reduced motion collapsing every duration to zero.
 */
package tech.pelmevex.matrixxchat.core.designsystem

public object MatrixXFeedbackMotionPolicy {
    public const val SHORT_FEEDBACK_MILLIS: Long = 180
    public const val LONG_FEEDBACK_MILLIS: Long = 250

    public fun durationMillis(
        transition: MatrixXFeedbackTransition,
        reducedMotion: Boolean,
    ): Long {
        // A zero duration means isComplete is already true at an elapsed time of zero.
        if (reducedMotion) return 0
        return when (transition) {
            MatrixXFeedbackTransition.APPEAR -> SHORT_FEEDBACK_MILLIS
            MatrixXFeedbackTransition.DISMISS -> LONG_FEEDBACK_MILLIS
        }
    }

    public fun isComplete(
        transition: MatrixXFeedbackTransition,
        reducedMotion: Boolean,
        elapsedMillis: Long,
    ): Boolean {
        require(elapsedMillis >= 0) { "elapsedMillis must not be negative" }
        // Example: DISMISS without reduced motion finishes at 250 ms, so 249 returns false.
        return elapsedMillis >= durationMillis(
            transition = transition,
            reducedMotion = reducedMotion,
        )
    }
}
