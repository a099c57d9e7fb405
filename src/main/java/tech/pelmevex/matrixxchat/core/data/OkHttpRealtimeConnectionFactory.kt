/*
 * Opens one realtime WebSocket connection per call. It requires a non-blank access token, builds
 * the request with the device id and an optional resume point, passes a fresh processor into a new
 * connection, and then dials. The connection is built before dialing because the dialer needs its
 * listener. It is attached to the socket only after the dial returns. If dialing or attaching
 * throws, the half-built connection is closed and the same error propagates.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import tech.pelmevex.matrixxchat.core.network.AccessTokenProvider
import tech.pelmevex.matrixxchat.core.network.MissingImAccessTokenException
import tech.pelmevex.matrixxchat.core.network.RealtimeV2Contract
import tech.pelmevex.matrixxchat.core.network.ServerClock

class OkHttpRealtimeConnectionFactory(
    private val accountScope: CoroutineScope,
    private val webSocketBaseUrl: String,
    private val accessTokenProvider: AccessTokenProvider,
    private val deviceId: String,
    private val localStore: RealtimeLocalStore,
    private val serverClock: ServerClock,
    private val dialer: RealtimeWebSocketDialer,
    private val ephemeralSink: RealtimeEphemeralSink = DroppingRealtimeEphemeralSink,
    private val policy: RealtimeTransportPolicy = RealtimeTransportPolicy(),
    private val clientTimeMillis: () -> Long = { System.currentTimeMillis() },
) : RealtimeConnectionFactory {
    override suspend fun open(sinceEventId: Long?): RealtimeConnection {
        // A null or blank token fails here, before any request is built or any socket is dialed.
        val accessToken = accessTokenProvider.accessToken()?.takeIf(String::isNotBlank)
            ?: throw MissingImAccessTokenException()
        val request = RealtimeV2Contract.buildWebSocketRequest(
            baseUrl = webSocketBaseUrl,
            accessToken = accessToken,
            deviceId = deviceId,
            sinceEventId = sinceEventId,
        )
        val processor = RealtimeV2Processor(
            deviceId = deviceId,
            requestedSinceEventId = sinceEventId,
            localStore = localStore,
        )
        val connection = OkHttpRealtimeConnection(
            accountScope = accountScope,
            processor = processor,
            serverClock = serverClock,
            ephemeralSink = ephemeralSink,
            policy = policy,
            clientTimeMillis = clientTimeMillis,
        )
        try {
            val webSocket = dialer.open(request, connection.listener)
            connection.attach(webSocket)
            return connection
        } catch (error: Throwable) {
            // Catching Throwable also covers coroutine cancellation, which is rethrown unchanged
            // after the cleanup.
            connection.close()
            throw error
        }
    }
}
