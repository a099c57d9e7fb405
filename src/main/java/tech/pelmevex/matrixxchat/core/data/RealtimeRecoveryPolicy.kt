/*
 * Holds the tuning for realtime recovery: lease length, retry backoff, attempt budget and per-run
 * batching limits. Bounds are checked when the policy is built, and retryDelayMillis derives an
 * exponential backoff from them.
 */
package tech.pelmevex.matrixxchat.core.data

private const val MAXIMUM_RETRY_DOUBLINGS = 30

private const val MINIMUM_RECOVERY_ATTEMPTS = 1

private const val MAXIMUM_RECOVERY_ATTEMPTS = 100

private const val MINIMUM_RECOVERY_GROUPS = 1

private const val MAXIMUM_RECOVERY_GROUPS = 100

private const val MINIMUM_RECOVERY_OBLIGATIONS = 1

private const val MAXIMUM_RECOVERY_OBLIGATIONS = 512

data class RealtimeRecoveryPolicy(
    val leaseDurationMillis: Long = 45_000L,
    val baseRetryDelayMillis: Long = 2_000L,
    val maximumRetryDelayMillis: Long = 300_000L,
    val maximumAttempts: Int = 8,
    val maximumGroupsPerRun: Int = 20,
    val maximumObligationsPerGroup: Int = 256,
) {
    /**
     * Bad values throw IllegalArgumentException here, so every later call can rely on positive
     * delays and bounded budgets.
     */
    init {
        require(leaseDurationMillis > 0L) {
            "Realtime recovery lease duration must be positive"
        }
        require(baseRetryDelayMillis > 0L) {
            "Realtime recovery retry delay must be positive"
        }
        require(maximumRetryDelayMillis >= baseRetryDelayMillis) {
            "Realtime recovery maximum retry delay must not be smaller than its base"
        }
        require(maximumAttempts in MINIMUM_RECOVERY_ATTEMPTS..MAXIMUM_RECOVERY_ATTEMPTS) {
            "Realtime recovery attempt budget must be between 1 and 100"
        }
        require(maximumGroupsPerRun in MINIMUM_RECOVERY_GROUPS..MAXIMUM_RECOVERY_GROUPS) {
            "Realtime recovery group budget must be between 1 and 100"
        }
        require(maximumObligationsPerGroup in MINIMUM_RECOVERY_OBLIGATIONS..MAXIMUM_RECOVERY_OBLIGATIONS) {
            "Realtime recovery coalescing budget must be between 1 and 512"
        }
    }

    // Doubles the base delay once per earlier attempt, never exceeding the maximum.
    fun retryDelayMillis(attemptCount: Int): Long {
        require(attemptCount > 0) {
            "Realtime recovery attempt count must be positive"
        }
        var delay = baseRetryDelayMillis
        // The cap of 30 keeps the loop short for huge attempt counts; by then the delay has long
        // reached the maximum.
        repeat(minOf(attemptCount - 1, MAXIMUM_RETRY_DOUBLINGS)) {
            // Checking half the maximum before doubling keeps delay * 2 from overflowing Long.
            // With defaults, attempt 1 gives 2000, attempt 3 gives 8000, and attempt 9 goes 256000
            // then to 300000, since 256000 is at least 150000.
            delay = if (delay >= maximumRetryDelayMillis / 2L) maximumRetryDelayMillis else delay * 2L
        }
        return minOf(delay, maximumRetryDelayMillis)
    }
}
