/*
 * Holds the lease, retry and batch limits for outbox reconciliation, checks them on construction,
 * and computes a doubling retry delay capped at the maximum.
 */
package tech.pelmevex.matrixxchat.core.data

data class OutboxReconciliationPolicy(
    val leaseDurationMillis: Long = 45_000L,
    val baseRetryDelayMillis: Long = 5_000L,
    val maximumRetryDelayMillis: Long = 15 * 60 * 1_000L,
    val capabilityRetryDelayMillis: Long = 15 * 60 * 1_000L,
    val batchSize: Int = 20
) {
    init {
        require(leaseDurationMillis > 0) { "Outbox reconciliation lease duration must be positive" }
        require(baseRetryDelayMillis > 0) { "Outbox reconciliation retry delay must be positive" }
        require(maximumRetryDelayMillis >= baseRetryDelayMillis) {
            "Outbox reconciliation retry cap must not be smaller than its base"
        }
        require(capabilityRetryDelayMillis > 0) {
            "Outbox reconciliation capability retry delay must be positive"
        }
        require(batchSize in 1..100) { "Outbox reconciliation batch size must be between 1 and 100" }
    }

    fun retryDelayMillis(attemptCount: Int): Long {
        require(attemptCount > 0) { "Outbox reconciliation attempt count must be positive" }
        var delay = baseRetryDelayMillis
        // Attempt 1 keeps the base delay, and the loop stops after 30 doublings however large the
        // count is.
        repeat(minOf(attemptCount - 1, 30)) {
            // Comparing with half the cap before doubling keeps the product from overflowing Long.
            // With the defaults, attempt 8 gives 640000 and attempt 9 gives the 900000 cap.
            delay = if (delay >= maximumRetryDelayMillis / 2L) {
                maximumRetryDelayMillis
            } else {
                delay * 2L
            }
        }
        return minOf(delay, maximumRetryDelayMillis)
    }
}
