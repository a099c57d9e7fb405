/*
 * Turns one recovery request into a result; as a fun interface, a lambda can implement it.
 */
package tech.pelmevex.matrixxchat.core.data

fun interface RealtimeRecoveryExecutor {
    suspend fun recover(
        request: RealtimeRecoveryRequest,
    ): RealtimeRecoveryExecutionResult
}
