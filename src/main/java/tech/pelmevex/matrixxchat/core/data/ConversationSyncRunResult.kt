/*
 * Represents every way a conversation sync run can end as a sealed set of outcomes, so a when over
 * them is exhaustive. Only Completed and PageBudgetReached carry sync progress; the others carry a
 * reason, a code and message, a capability state, or nothing.
 */
package tech.pelmevex.matrixxchat.core.data

sealed interface ConversationSyncRunResult {
    data class Completed(val progress: ConversationSyncProgress) : ConversationSyncRunResult
    /**
     * Also records which phase ran out of page budget, next to the progress made up to that point.
     */
    data class PageBudgetReached(
        val phase: ConversationSyncBudgetPhase,
        val progress: ConversationSyncProgress,
    ) : ConversationSyncRunResult
    data class Deferred(val reason: ConversationSyncDeferredReason) : ConversationSyncRunResult
    data class Rejected(val code: Int, val message: String) : ConversationSyncRunResult
    data class ContractRejected(val message: String) : ConversationSyncRunResult
    data class CapabilityUnavailable(val state: ConversationSyncCapabilityState) : ConversationSyncRunResult
    data object AlreadyRunning : ConversationSyncRunResult
    data object SkippedUnauthenticated : ConversationSyncRunResult
    data object TransportFailure : ConversationSyncRunResult
}
