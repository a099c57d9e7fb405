/*
 * Turns conversation sync runs into realtime recovery results. recover first synchronizes the
 * non-archived scope. Only when that maps to MergedIntoRoom does it also run the archived scope
 * and return that second mapping. Any other first outcome is returned at once, and the archive
 * sync is skipped.
 */
package tech.pelmevex.matrixxchat.core.data

/**
 * Runs conversation synchronization as realtime recovery.
 *
 * When the active sync completes, the archive scope is synchronized as well and
 * its result becomes the recovery result.
 */
class ConversationRealtimeRecoveryExecutor(
    private val conversationSyncCoordinator: ConversationSyncCoordinator
) : RealtimeRecoveryExecutor {

    override suspend fun recover(request: RealtimeRecoveryRequest): RealtimeRecoveryExecutionResult {
        // Non-positive ids throw IllegalArgumentException before any sync starts; the id is not
        // otherwise used here.
        require(request.chatId > 0L) { "Realtime recovery chat id must be positive" }
        val active = conversationSyncCoordinator.synchronize(ConversationSyncScope(includeArchived = false))
            .asRecoveryExecutionResult()
        if (active != RealtimeRecoveryExecutionResult.MergedIntoRoom) {
            return active
        }
        return conversationSyncCoordinator.synchronize(ConversationSyncScope(includeArchived = true))
            .asRecoveryExecutionResult()
    }

    /**
     * Only Completed maps to MergedIntoRoom, and CapabilityUnavailable keeps its own result type.
     * Every other run result becomes Retryable with a reason string.
     */
    private fun ConversationSyncRunResult.asRecoveryExecutionResult(): RealtimeRecoveryExecutionResult = when (this) {
        is ConversationSyncRunResult.Completed -> RealtimeRecoveryExecutionResult.MergedIntoRoom
        is ConversationSyncRunResult.CapabilityUnavailable -> {
            // The state's enum name is lowercased into the reason, so DISABLED yields
            // chat_sync_capability_disabled.
            RealtimeRecoveryExecutionResult.CapabilityUnavailable(
                "chat_sync_capability_${state.name.lowercase()}"
            )
        }
        is ConversationSyncRunResult.Deferred -> RealtimeRecoveryExecutionResult.Retryable(
            "chat_sync_deferred_${reason.name.lowercase()}"
        )
        ConversationSyncRunResult.AlreadyRunning -> RealtimeRecoveryExecutionResult.Retryable("chat_sync_already_running")
        ConversationSyncRunResult.SkippedUnauthenticated -> {
            RealtimeRecoveryExecutionResult.Retryable("chat_sync_unauthenticated")
        }
        ConversationSyncRunResult.TransportFailure -> RealtimeRecoveryExecutionResult.Retryable("chat_sync_transport_failure")
        is ConversationSyncRunResult.Rejected -> RealtimeRecoveryExecutionResult.Retryable("chat_sync_rejected_$code")
        is ConversationSyncRunResult.ContractRejected -> RealtimeRecoveryExecutionResult.Retryable("chat_sync_contract_rejected")
        is ConversationSyncRunResult.PageBudgetReached -> RealtimeRecoveryExecutionResult.Retryable("chat_sync_page_budget_reached")
    }
}
