/*
 * Decides whether a failed request is retried, and after what delay. The checks run in order:
 * refuse after transport acceptance if there is no idempotency key, refuse once the route's
 * attempt budget is spent, use the server's retry-after delay, and otherwise apply capped
 * exponential backoff with full jitter.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlin.random.Random

class RetryPolicy(
    private val maximumDelayMillis: Long = 300_000L,
    private val jitter: (Long) -> Long = { upperBound -> if (upperBound <= 1L) 0L else Random.nextLong(upperBound) },
) {
    fun decide(
        route: RetryRoute,
        attempt: Int,
        transportAccepted: Boolean,
        idempotencyKeyPresent: Boolean,
        retryAfterMillis: Long? = null,
    ): RetryDecision {
        require(attempt >= 0) { "attempt cannot be negative" }
        // Once the transport has accepted the request, it may already have taken effect, so a
        // retry is allowed only when an idempotency key is present.
        if (transportAccepted && !idempotencyKeyPresent) {
            return RetryDecision(retry = false, reason = "unsafe_after_transport_acceptance")
        }
        val maximumAttempts = when (route) {
            RetryRoute.INTERACTIVE_READ -> 2
            RetryRoute.OUTBOX_IDEMPOTENT -> 12
            RetryRoute.MEDIA_TRANSFER -> 8
        }
        // Attempts count from 0, so INTERACTIVE_READ allows attempts 0 and 1 and stops at attempt
        // 2.
        if (attempt >= maximumAttempts) {
            return RetryDecision(retry = false, reason = "attempt_budget_exhausted")
        }
        // The server delay is clamped to 0..maximumDelayMillis, so a negative value means retry
        // now and a huge value waits at most the maximum.
        retryAfterMillis?.coerceIn(0L, maximumDelayMillis)?.let { serverDelay ->
            return RetryDecision(retry = true, delayMillis = serverDelay, reason = "server_retry_after")
        }
        val baseDelay = when (route) {
            RetryRoute.INTERACTIVE_READ -> 400L
            RetryRoute.OUTBOX_IDEMPOTENT -> 1_000L
            RetryRoute.MEDIA_TRANSFER -> 2_000L
        }
        // Capping the exponent at 16 keeps the shift from overflowing: 65536 * 2000 is about 131
        // million.
        val exponent = minOf(attempt, 16)
        // For OUTBOX_IDEMPOTENT, attempt 3 gives 8 * 1000 = 8000 ms, and attempt 9 gives 512000,
        // which is capped to 300000.
        val cap = minOf(maximumDelayMillis, (1L shl exponent) * baseDelay)
        return RetryDecision(
            retry = true,
            delayMillis = jitter(cap + 1L).coerceIn(0L, cap),
            reason = "full_jitter_backoff",
        )
    }
}
