/*
 * Reports the counts and flags from one reconciliation pass.
 */
package tech.pelmevex.matrixxchat.core.data

data class OutboxReconciliationSummary(
    val recoveredExpiredSends: Int,
    val capabilityState: OutboxStatusCapabilityState,
    val claimed: Int,
    val committed: Int,
    val requeued: Int,
    val rejected: Int,
    val retryScheduled: Int,
    val staleLeaseCompletions: Int,
    val capabilityLost: Boolean,
    val outstanding: Boolean
) {
    /**
     * True only when capability is enabled, was not lost during the pass, and work is still
     * outstanding.
     */
    val workerRetryRecommended: Boolean
        get() = capabilityState == OutboxStatusCapabilityState.ENABLED && !capabilityLost && outstanding
}
