/*
 * Exposes one suspending drain call as the entry point for realtime recovery.
 */
package tech.pelmevex.matrixxchat.core.data

interface RealtimeRecoveryPump {
    suspend fun drain()
}
