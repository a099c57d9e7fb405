/*
 * Start, stop and close contract for an account's realtime maintenance work.
 */
package tech.pelmevex.matrixxchat.core.data

interface AccountRealtimeMaintenance {
    suspend fun start()
    suspend fun stop()
    suspend fun close()
}
