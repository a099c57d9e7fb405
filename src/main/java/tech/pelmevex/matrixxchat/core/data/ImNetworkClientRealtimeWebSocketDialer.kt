package tech.pelmevex.matrixxchat.core.data

import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import tech.pelmevex.matrixxchat.core.network.ImNetworkClient

/**
 * Dials the realtime socket on the account's shared OkHttp client, so closing the client ends it.
 */
internal class ImNetworkClientRealtimeWebSocketDialer(
    private val client: ImNetworkClient,
) : RealtimeWebSocketDialer {
    /**
     * The socket is opened through the account's ImNetworkClient, not a separate client, so it
     * shares that client's lifetime.
     */
    override fun open(request: Request, listener: WebSocketListener): WebSocket =
        client.newRealtimeWebSocket(request, listener)
}
