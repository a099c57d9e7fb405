/*
 * A realtime resource whose start, stop and close calls all return at once without doing anything.
 */
package tech.pelmevex.matrixxchat.core.data

public object DisabledAccountRealtimeResource : AccountRealtimeResource {
    override suspend fun start() = Unit
    override suspend fun stop() = Unit
    override suspend fun close() = Unit
}
