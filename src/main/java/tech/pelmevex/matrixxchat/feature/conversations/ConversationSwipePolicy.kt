/*
 * Maps end-to-start swipe travel to a row offset and a reveal flag.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import kotlin.ranges.coerceIn

internal object ConversationSwipePolicy {
  internal const val REVEALED_OFFSET_DP = 88f
  internal const val ACTION_COMMIT_DISTANCE_DP = 48f

  /**
   * The offset uses clamped travel, but revealReady tests raw travel. So 120 dp gives offset 88
   * and ready, and -10 dp gives 0 and not ready.
   */
  fun evaluate(endToStartTravelDp: Float): ConversationSwipeEvaluation =
      ConversationSwipeEvaluation(
          offsetDp = endToStartTravelDp.coerceIn(0f, REVEALED_OFFSET_DP),
          revealReady = endToStartTravelDp >= ACTION_COMMIT_DISTANCE_DP,
      )
}
