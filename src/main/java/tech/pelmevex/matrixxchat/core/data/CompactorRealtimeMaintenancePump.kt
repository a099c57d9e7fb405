package tech.pelmevex.matrixxchat.core.data

/** Adapts a compactor to the realtime maintenance pump contract. */
class CompactorRealtimeMaintenancePump(
    private val compactor: RealtimeLedgerCompactor,
) : RealtimeMaintenancePump {
    /**
     * Each call runs exactly one compaction pass; repetition is left to the scheduler.
     */
    override suspend fun maintain() {
        compactor.compactOnce()
    }
}
