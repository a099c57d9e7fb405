/*
 * Lists every outcome a refresh can report: an update with its item count, skips, transport
 * failure, contract or server rejections, and budget or deferral stops that carry their cause.
 */
package tech.pelmevex.matrixxchat.core.data

sealed interface RefreshResult {
    data class Updated(val itemCount: Int) : RefreshResult
    data object SkippedUnauthenticated : RefreshResult
    data object AlreadyRunning : RefreshResult
    data object TransportFailure : RefreshResult
    data class ContractRejected(val message: String) : RefreshResult

    /**
     * Carries a numeric code as well as a message, unlike ContractRejected, which holds only a
     * message.
     */
    data class Rejected(
        val code: Int,
        val message: String
    ) : RefreshResult

    data class BudgetReached(
        val phase: ConversationSyncBudgetPhase
    ) : RefreshResult

    data class Deferred(
        val reason: ConversationSyncDeferredReason
    ) : RefreshResult
}
