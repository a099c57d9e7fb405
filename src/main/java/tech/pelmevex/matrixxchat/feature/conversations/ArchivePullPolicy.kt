/*
 * Turns pull progress and hold time into an ArchivePullEvaluation. The caller passes whether
 * feedback already fired, so emitFeedback stays false after that.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import kotlin.ranges.coerceIn

internal object ArchivePullPolicy {
  internal const val REVEAL_DISTANCE_DP = 96f
  internal const val ARM_THRESHOLD_PERCENT = 85f
  internal const val MINIMUM_HOLD_MILLIS = 200L

  fun evaluate(
    progressPercent: Float,
    holdDurationMillis: Long,
    feedbackEmitted: Boolean,
  ): ArchivePullEvaluation {
    // Clamping comes first, so 120 becomes 100 and -5 becomes 0 before the 85 percent test.
    val boundedProgress = progressPercent.coerceIn(0f, 100f)
    val armed = boundedProgress >= ARM_THRESHOLD_PERCENT
    // At 90 percent, a 150 ms hold is armed but not eligible, while a 200 ms hold is both.
    val eligible = armed && holdDurationMillis >= MINIMUM_HOLD_MILLIS
    return ArchivePullEvaluation(
      progressPercent = boundedProgress,
      armed = armed,
      filterChangeEligible = eligible,
      emitFeedback = eligible && !feedbackEmitted,
    )
  }
}
