/*
 * Declares two suspending POST endpoints whose results come wrapped in ApiEnvelope, each marked
 * for stored-device signing.
 */
package tech.pelmevex.matrixxchat.core.network

import retrofit2.http.Body
import retrofit2.http.POST

interface MessageMutationApi {
    /**
     * Sending is marked with the consuming-write replay policy.
     */
    @StoredDeviceSigned(replayPolicy = SignatureReplayPolicy.CONSUMING_WRITE)
    @POST("im/message/send")
    suspend fun messageSend(@Body request: MessageSendRequest): ApiEnvelope<MessageSendData>

    /**
     * The status query is marked with the repeatable-read replay policy instead.
     */
    @StoredDeviceSigned(replayPolicy = SignatureReplayPolicy.REPEATABLE_READ)
    @POST("im/message/status/v1")
    suspend fun messageStatusV1(@Body request: MessageMutationStatusRequest): ApiEnvelope<MessageMutationStatusData>
}
