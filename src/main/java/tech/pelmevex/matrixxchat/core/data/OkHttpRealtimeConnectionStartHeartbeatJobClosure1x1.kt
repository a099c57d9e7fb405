package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

// Closes the connection when no inbound frame arrives after the baseline within the pong timeout.
internal class OkHttpRealtimeConnectionStartHeartbeatJobClosure1x1(
    private val connection: OkHttpRealtimeConnection,
    private val baseline: Long,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Waits up to pongTimeoutMillis for any inbound frame newer than the baseline.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val responsive = withTimeoutOrNull(connection.policy.pongTimeoutMillis) {
            connection.awaitInboundAfter(baseline)
            true
        } == true
        // Close code 1001 with RetryFromConfirmedCursor lets reconnection resume from the last
        // confirmed cursor.
        if (!responsive) connection.finish(RealtimeConnectionExit.RetryFromConfirmedCursor, 1001, "pong-timeout")
    }
}
