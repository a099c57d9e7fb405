/*
 * Checks RetryPolicy decisions: refused retries, the server's retry-after hint and the backoff
 * growth per attempt.
 */
package tech.pelmevex.matrixxchat.core.network

import org.junit.Assert.assertEquals
import org.junit.Test

class RetryPolicyTest {
    /**
     * The jitter always takes its largest value, upperBound minus 1, so each delay is fixed and
     * can be compared exactly.
     */
    private val policy = RetryPolicy(jitter = { upperBound -> upperBound - 1 })

    @Test
    fun retryRejectionsAndBackoff() {
        assertEquals(
            RetryDecision(retry = false, reason = "unsafe_after_transport_acceptance"),
            policy.decide(RetryRoute.OUTBOX_IDEMPOTENT, 0, transportAccepted = true, idempotencyKeyPresent = false),
        )
        assertEquals(
            RetryDecision(retry = false, reason = "attempt_budget_exhausted"),
            policy.decide(RetryRoute.INTERACTIVE_READ, 2, transportAccepted = false, idempotencyKeyPresent = false),
        )
        // A server hint of 900_000 ms is cut down to the 300_000 ms cap.
        assertEquals(
            RetryDecision(retry = true, delayMillis = 300_000L, reason = "server_retry_after"),
            policy.decide(RetryRoute.MEDIA_TRANSFER, 1, false, false, retryAfterMillis = 900_000L),
        )
        assertEquals(8_000L, policy.decide(RetryRoute.OUTBOX_IDEMPOTENT, 3, true, true).delayMillis)
        // By attempt 11 the backoff has reached that same 300_000 ms cap.
        assertEquals(300_000L, policy.decide(RetryRoute.OUTBOX_IDEMPOTENT, 11, true, true).delayMillis)
    }
}
