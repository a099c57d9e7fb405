/*
 * Declares a realtime connection that callers can await until it exits, or close.
 */
package tech.pelmevex.matrixxchat.core.data

interface RealtimeConnection {
    suspend fun awaitExit(): RealtimeConnectionExit
    suspend fun close()
}
