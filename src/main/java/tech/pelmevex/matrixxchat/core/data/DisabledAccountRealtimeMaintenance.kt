/*
 * No-op realtime maintenance: start, stop and close return at once without doing any work.
 */
package tech.pelmevex.matrixxchat.core.data

object DisabledAccountRealtimeMaintenance : AccountRealtimeMaintenance {
    override suspend fun start() = Unit

    override suspend fun stop() = Unit

    override suspend fun close() = Unit
}
