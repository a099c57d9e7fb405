/*
 * Caps how many messages may be selected at once and reports whether a request fits.
 */
package tech.pelmevex.matrixxchat.feature.chat

import kotlin.ranges.coerceAtMost

object MessageSelectionPolicy {
    const val MAX_SELECTED_MESSAGES: Int = 100

    /**
     * Example: 150 gives acceptedCount 100, accepted false and limitNoticeRequired true. Exactly
     * 100 is still accepted. A negative count throws IllegalArgumentException.
     */
    fun evaluate(requestedCount: Int): MessageSelectionEvaluation {
        require(requestedCount >= 0) { "requestedCount must not be negative" }
        val accepted = requestedCount <= MAX_SELECTED_MESSAGES
        return MessageSelectionEvaluation(
            acceptedCount = requestedCount.coerceAtMost(MAX_SELECTED_MESSAGES),
            accepted = accepted,
            limitNoticeRequired = !accepted
        )
    }
}
