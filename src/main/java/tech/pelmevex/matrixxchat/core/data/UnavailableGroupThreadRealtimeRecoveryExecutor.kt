/*
 * Returns capability unavailable for every group-thread recovery request. A chatId of zero or
 * below fails require first with IllegalArgumentException.
 */
package tech.pelmevex.matrixxchat.core.data

object UnavailableGroupThreadRealtimeRecoveryExecutor : RealtimeRecoveryExecutor {
    override suspend fun recover(request: RealtimeRecoveryRequest): RealtimeRecoveryExecutionResult {
        require(request.chatId > 0) {
            "Realtime group-thread recovery group id must be positive"
        }
        return RealtimeRecoveryExecutionResult.CapabilityUnavailable(
            "group_thread_sync_capability_unavailable",
        )
    }
}
