/*
 * Computes the reconnect backoff, which starts at the base delay, doubles with each further
 * consecutive failure, and is capped at the maximum.
 */
package tech.pelmevex.matrixxchat.core.data

public data class RealtimeLifecyclePolicy(
    public val baseReconnectDelayMillis: Long = 1_000L,
    public val maximumReconnectDelayMillis: Long = 30_000L,
) {
    init {
        require(baseReconnectDelayMillis > 0L) { "Realtime reconnect delay must be positive" }
        require(maximumReconnectDelayMillis >= baseReconnectDelayMillis) {
            "Realtime maximum reconnect delay must not be smaller than its base"
        }
    }

    public fun reconnectDelayMillis(consecutiveFailures: Int): Long {
        require(consecutiveFailures > 0) { "Realtime failure count must be positive" }
        var delay = baseReconnectDelayMillis
        // Doubling stops after 30 steps and jumps to the maximum once the delay reaches half of
        // it, so the value never overflows; the defaults give 1, 2, 4, 8, 16, then 30 seconds.
        repeat(minOf(consecutiveFailures - 1, 30)) {
            delay = if (delay >= maximumReconnectDelayMillis / 2L) maximumReconnectDelayMillis else delay * 2L
        }
        return minOf(delay, maximumReconnectDelayMillis)
    }
}
