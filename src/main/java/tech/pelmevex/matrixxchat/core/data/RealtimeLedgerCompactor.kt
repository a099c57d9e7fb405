/*
 * Runs one bounded compaction pass over the realtime ledger. compactOnce reads the clock and
 * subtracts the policy's audit window to get a cutoff. It then calls the store with that cutoff
 * and the batch size until a batch comes back short or the batch budget is spent. The deleted
 * counts are added up into a summary.
 */
package tech.pelmevex.matrixxchat.core.data

public class RealtimeLedgerCompactor(
    private val store: RealtimeLedgerCompactionStore,
    private val policy: RealtimeLedgerRetentionPolicy = RealtimeLedgerRetentionPolicy(),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    public suspend fun compactOnce(): RealtimeLedgerCompactionSummary {
        val now = nowMillis().also {
            check(it in 1L until Long.MAX_VALUE) {
                "Realtime ledger compaction clock is invalid"
            }
        }
        val auditCutoff = now - policy.auditWindowMillis
        // If the clock is earlier than the audit window, the cutoff is not positive and nothing is
        // compacted; for example, now = 1000 with a seven-day window gives a negative cutoff.
        if (auditCutoff <= 0L) {
            return RealtimeLedgerCompactionSummary(
                auditCutoff = auditCutoff,
                attemptedBatches = 0,
                deletedEvents = 0,
                deletedBackfills = 0,
                batchBudgetReached = false,
            )
        }
        var batches = 0
        var events = 0
        var backfills = 0
        var finalWasFull = false
        while (batches < policy.maximumBatchesPerRun) {
            val outcome = store.compact(
                ackConfirmedBefore = auditCutoff,
                limit = policy.batchSize,
            )
            batches += 1
            // Each run requires the store to delete every event it selected.
            check(outcome.selectedEventCount == outcome.deletedEventCount) {
                "Realtime ledger compaction store returned a partial event deletion"
            }
            events += outcome.deletedEventCount
            backfills += outcome.deletedBackfillCount
            // A full batch suggests more rows remain: 256 selected with batchSize 256 continues
            // the loop, while 200 stops it.
            finalWasFull = outcome.selectedEventCount == policy.batchSize
            if (!finalWasFull) break
        }
        // The budget counts as reached only when every allowed batch ran and the last one was
        // still full.
        return RealtimeLedgerCompactionSummary(
            auditCutoff = auditCutoff,
            attemptedBatches = batches,
            deletedEvents = events,
            deletedBackfills = backfills,
            batchBudgetReached = batches == policy.maximumBatchesPerRun && finalWasFull,
        )
    }
}
