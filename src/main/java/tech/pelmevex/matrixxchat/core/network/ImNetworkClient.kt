/*
 * Groups several API interfaces with one OkHttpClient, which also opens realtime WebSockets;
 * close() releases that client's shared resources.
 */
package tech.pelmevex.matrixxchat.core.network

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class ImNetworkClient internal constructor(
    val api: ImApi,
    val deviceEnrollmentApi: DeviceEnrollmentApi,
    val messageMutationApi: MessageMutationApi,
    val syncVNextApi: SyncVNextApi,
    val conversationListMutationApi: ConversationListMutationApi,
    val groupRecoveryApi: GroupRecoveryApi,
    private val httpClient: OkHttpClient,
) : AutoCloseable {
    fun newRealtimeWebSocket(request: Request, listener: WebSocketListener): WebSocket {
        return httpClient.newWebSocket(request, listener)
    }

    /**
     * In-flight calls are cancelled first, then pooled connections and the cache are released, and
     * the executor is shut down last, so this client must not be used after close.
     */
    override fun close() {
        httpClient.dispatcher.cancelAll()
        httpClient.connectionPool.evictAll()
        httpClient.cache?.close()
        httpClient.dispatcher.executorService.shutdown()
    }
}
