/*
 * Runs one refresh for an account by resuming pending conversation actions, running the sync
 * coordinator, and mapping each sync outcome onto the matching refresh result.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.data.ConversationSyncRunResult
import tech.pelmevex.matrixxchat.core.data.RefreshResult

internal class SessionConversationRepositoryRefreshClosure2(
    private val graph: AccountGraph,
) : suspend () -> RefreshResult {
    override suspend fun invoke(): RefreshResult {
        // Called first on every invocation, before any sync attempt and regardless of its outcome.
        graph.conversationRepository.resumePendingActions()
        // This when is used as a returned expression with no else branch, so it must cover every
        // sync outcome, and any new outcome needs its own branch here.
        return when (val result = graph.conversationSyncCoordinator.synchronize()) {
            is ConversationSyncRunResult.Completed ->
                RefreshResult.Updated(result.progress.snapshotItems + result.progress.changes)
            // Falls back to a plain repository refresh when sync is not supported.
            is ConversationSyncRunResult.CapabilityUnavailable -> graph.conversationRepository.refresh()
            is ConversationSyncRunResult.Deferred -> RefreshResult.Deferred(result.reason)
            // Object outcomes carry no data and map one to one onto their refresh counterparts.
            ConversationSyncRunResult.AlreadyRunning -> RefreshResult.AlreadyRunning
            ConversationSyncRunResult.SkippedUnauthenticated -> RefreshResult.SkippedUnauthenticated
            ConversationSyncRunResult.TransportFailure -> RefreshResult.TransportFailure
            is ConversationSyncRunResult.Rejected ->
                RefreshResult.Rejected(result.code, result.message)
            is ConversationSyncRunResult.ContractRejected ->
                RefreshResult.ContractRejected(result.message)
            is ConversationSyncRunResult.PageBudgetReached ->
                RefreshResult.BudgetReached(result.phase)
        }
    }
}
