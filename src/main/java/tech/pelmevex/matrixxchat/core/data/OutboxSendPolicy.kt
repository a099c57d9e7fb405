/*
 * Holds lease, retry and batch settings, validated on construction, and computes an exponentially
 * growing retry delay bounded by the configured cap.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlin.math.min

data class OutboxSendPolicy(
    val leaseDurationMillis: Long = 45_000L,
    val baseRetryDelayMillis: Long = 1_000L,
    val maximumRetryDelayMillis: Long = 15 * 60_000L,
    val batchSize: Int = 20,
) {
    init {
        require(leaseDurationMillis > 0) { "Outbox send lease duration must be positive" }
        require(baseRetryDelayMillis > 0) { "Outbox send retry delay must be positive" }
        require(maximumRetryDelayMillis >= baseRetryDelayMillis) {
            "Outbox send retry cap must not be smaller than its base"
        }
        require(batchSize in 1..100) { "Outbox send batch size must be between 1 and 100" }
    }

    // Doubles the base delay per earlier attempt, saturating at the cap without overflowing.
    fun retryDelayMillis(attemptCount: Int): Long {
        require(attemptCount > 0) { "Outbox send attempt count must be positive" }
        var delay = baseRetryDelayMillis
        // The doubling count is limited to 30, so huge attempt counts cost bounded work. With the
        // defaults, attempt 4 doubles three times: 1000, 2000, 4000, 8000 ms.
        repeat(min(attemptCount - 1, MaximumRetryShift)) {
            // Checking against half the cap before doubling keeps delay * 2 from overflowing a
            // Long.
            delay = if (delay >= maximumRetryDelayMillis / 2) {
                maximumRetryDelayMillis
            } else {
                delay * 2
            }
        }
        return delay.coerceAtMost(maximumRetryDelayMillis)
    }

    companion object {
        private const val MaximumRetryShift = 30
    }
}
