/*
 * Output of ConversationSwipePolicy.evaluate: the clamped row offset and whether travel reached 48
 * dp.
 */
package tech.pelmevex.matrixxchat.feature.conversations

internal data class ConversationSwipeEvaluation(
    val offsetDp: Float,
    val revealReady: Boolean,
)
