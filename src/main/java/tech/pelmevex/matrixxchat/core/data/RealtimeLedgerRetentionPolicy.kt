/*
 * Holds validated compaction limits: an audit window (seven days in milliseconds by default), rows
 * per batch, and batches per run.
 */
package tech.pelmevex.matrixxchat.core.data

public data class RealtimeLedgerRetentionPolicy(
    public val auditWindowMillis: Long = 7L * 24L * 60L * 60_000L,
    public val batchSize: Int = 256,
    public val maximumBatchesPerRun: Int = 4,
) {
    init {
        require(auditWindowMillis > 0L) {
            "Realtime ledger audit window must be positive"
        }
        // With the defaults, one run deletes at most 4 × 256 = 1024 events.
        require(batchSize in 1..512) {
            "Realtime ledger compaction batch must be between 1 and 512"
        }
        require(maximumBatchesPerRun in 1..100) {
            "Realtime ledger compaction batch budget must be between 1 and 100"
        }
    }
}
