package tech.pelmevex.matrixxchat.core.data

/**
 * One account-owned resource that takes part in the realtime lifecycle.
 */
interface AccountRealtimeResource {
    /**
     * start and stop may repeat over the lifecycle; close is final.
     */
    suspend fun start()
    suspend fun stop()
    suspend fun close()
}
