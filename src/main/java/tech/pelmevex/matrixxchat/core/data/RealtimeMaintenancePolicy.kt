/*
 * Holds the maintenance loop's timing in milliseconds: by default a 30-second initial delay, a
 * one-day interval, and 15 minutes for both retries.
 */
package tech.pelmevex.matrixxchat.core.data

data class RealtimeMaintenancePolicy(
    val initialDelayMillis: Long = 30_000L,
    val intervalMillis: Long = 24L * 60L * 60L * 1_000L,
    val deferredRetryMillis: Long = 15L * 60L * 1_000L,
    val failureRetryMillis: Long = 15L * 60L * 1_000L,
) {
    init {
        // Only the initial delay may be zero; the other three must be positive.
        require(initialDelayMillis >= 0) {
            "Realtime maintenance initial delay must not be negative"
        }
        require(intervalMillis > 0) {
            "Realtime maintenance interval must be positive"
        }
        require(deferredRetryMillis > 0) {
            "Realtime maintenance deferred retry must be positive"
        }
        require(failureRetryMillis > 0) {
            "Realtime maintenance failure retry must be positive"
        }
    }
}
