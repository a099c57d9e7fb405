/*
 * Works out, from one drag sample, how far a message follows an end-to-start reply swipe and
 * whether the swipe is armed. The caller passes back the previous armed flag, so the reply fires
 * once for each crossing of the trigger distance.
 */
package tech.pelmevex.matrixxchat.feature.chat

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

object ChatReplyGesturePolicy {
    const val REPLY_TRIGGER_DP = 50f
    const val REPLY_OFFSET_CAP_DP = 80f
    const val HORIZONTAL_DOMINANCE_RATIO = 3f

    fun evaluate(
        endToStartTravelDp: Float,
        verticalTravelDp: Float,
        wasArmed: Boolean,
    ): ReplyGestureEvaluation {
        val horizontalTravel = endToStartTravelDp.coerceAtLeast(0f)
        val verticalMagnitude = abs(verticalTravelDp)
        // With 60 dp horizontal and 20 dp vertical travel the ratio is exactly 3, so the swipe
        // counts; with 21 dp vertical it does not.
        val hasDominantHorizontalSwipe =
            horizontalTravel > 0f &&
                (verticalMagnitude == 0f || horizontalTravel / verticalMagnitude >= HORIZONTAL_DOMINANCE_RATIO)
        val isArmed = hasDominantHorizontalSwipe && horizontalTravel >= REPLY_TRIGGER_DP
        val offsetDp =
            if (hasDominantHorizontalSwipe) {
                horizontalTravel.coerceAtMost(REPLY_OFFSET_CAP_DP)
            } else {
                0f
            }
        // The reply fires only on the transition into the armed state.
        return ReplyGestureEvaluation(
            offsetDp,
            isArmed,
            isArmed && !wasArmed,
        )
    }
}
