/*
 * Totals for one compaction run: the cutoff, batches tried, rows deleted, and whether the batch
 * budget ran out.
 */
package tech.pelmevex.matrixxchat.core.data

public data class RealtimeLedgerCompactionSummary(
    public val auditCutoff: Long,
    public val attemptedBatches: Int,
    public val deletedEvents: Int,
    public val deletedBackfills: Int,
    public val batchBudgetReached: Boolean,
)
