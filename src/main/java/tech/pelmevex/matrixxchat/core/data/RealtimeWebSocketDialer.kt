/*
 * Single-method seam that opens an OkHttp WebSocket from a request and a listener.
 */
package tech.pelmevex.matrixxchat.core.data

import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

fun interface RealtimeWebSocketDialer {
    fun open(request: Request, listener: WebSocketListener): WebSocket
}
