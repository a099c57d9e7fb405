/*
 * Result of a retry check: whether to retry, how many milliseconds to wait, and a short reason
 * code.
 */
package tech.pelmevex.matrixxchat.core.network

data class RetryDecision(
    val retry: Boolean,
    val delayMillis: Long = 0L,
    val reason: String,
)
