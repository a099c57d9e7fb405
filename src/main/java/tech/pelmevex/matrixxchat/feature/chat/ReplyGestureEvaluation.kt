/*
 * Bundles an offset in dp with armed and haptic flags as one immutable value.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class ReplyGestureEvaluation(
    val offsetDp: Float,
    val armed: Boolean,
    val emitHaptic: Boolean,
)
