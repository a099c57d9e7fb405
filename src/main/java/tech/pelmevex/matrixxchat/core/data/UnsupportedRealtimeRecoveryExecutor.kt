/*
 * Fallback executor that never recovers anything: every request, whatever its targets, gets
 * CapabilityUnavailable with one fixed reason code.
 */
package tech.pelmevex.matrixxchat.core.data

internal object UnsupportedRealtimeRecoveryExecutor : RealtimeRecoveryExecutor {
    override suspend fun recover(
        request: RealtimeRecoveryRequest,
    ): RealtimeRecoveryExecutionResult {
        return RealtimeRecoveryExecutionResult.CapabilityUnavailable(
            "unsupported_recovery_reason",
        )
    }
}
