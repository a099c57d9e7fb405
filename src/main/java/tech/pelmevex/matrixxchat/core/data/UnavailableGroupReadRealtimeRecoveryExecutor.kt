/*
 * Reports group read-state recovery as capability unavailable for any valid request, after require
 * rejects a chat id of zero or below.
 */
package tech.pelmevex.matrixxchat.core.data

object UnavailableGroupReadRealtimeRecoveryExecutor : RealtimeRecoveryExecutor {
    override suspend fun recover(request: RealtimeRecoveryRequest): RealtimeRecoveryExecutionResult {
        require(request.chatId > 0) { "Realtime recovery chat id must be positive" }
        return RealtimeRecoveryExecutionResult.CapabilityUnavailable(
            "group_read_state_capability_unavailable",
        )
    }
}
