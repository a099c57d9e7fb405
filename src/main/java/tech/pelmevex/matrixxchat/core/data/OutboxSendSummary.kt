/*
 * Holds outbox send counts alongside the runtime state and whether work is still outstanding.
 */
package tech.pelmevex.matrixxchat.core.data

data class OutboxSendSummary(
    val runtimeState: OutboxSendRuntimeState,
    val claimed: Int,
    val delivered: Int,
    val retryScheduled: Int,
    val rejected: Int,
    val ambiguous: Int,
    val staleLeaseCompletions: Int,
    val outstanding: Boolean,
) {
    /**
     * True only when the runtime is ENABLED and work remains; for example, DISABLED with
     * outstanding true gives false.
     */
    val workerRetryRecommended: Boolean
        get() = runtimeState == OutboxSendRuntimeState.ENABLED && outstanding

    companion object {
        /**
         * All counts are zero and outstanding is false, so workerRetryRecommended is false even
         * when ENABLED is passed.
         */
        fun disabled(
            state: OutboxSendRuntimeState = OutboxSendRuntimeState.DISABLED,
        ): OutboxSendSummary = OutboxSendSummary(
            runtimeState = state,
            claimed = 0,
            delivered = 0,
            retryScheduled = 0,
            rejected = 0,
            ambiguous = 0,
            staleLeaseCompletions = 0,
            outstanding = false,
        )
    }
}
