/*
 * Two counters splitting failed backfill items by outcome.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class RealtimeBackfillFailureOutcome(
    val retryScheduledCount: Int,
    val exhaustedCount: Int,
) {
    /**
     * Recomputed on each read, never stored: 3 retries plus 2 exhausted give 5.
     */
    val updatedCount: Int
        get() = retryScheduledCount + exhaustedCount
}
