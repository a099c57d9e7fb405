package tech.pelmevex.matrixxchat.core.data

/**
 * How one recovery attempt ended: merged into Room, worth retrying, or not offered by the server.
 */
sealed interface RealtimeRecoveryExecutionResult {
    data object MergedIntoRoom : RealtimeRecoveryExecutionResult
    /**
     * code records why the attempt did not merge.
     */
    data class Retryable(val code: String) : RealtimeRecoveryExecutionResult
    data class CapabilityUnavailable(val code: String) : RealtimeRecoveryExecutionResult
}
