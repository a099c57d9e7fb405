/*
 * Suspending Retrofit calls that delete, reorder or mute a conversation on the server. Each call
 * POSTs its request body, sends the caller's operation id as the X-Idempotency-Key header so a
 * retry can repeat the same key, and returns an ApiEnvelope with the ack.
 */
package tech.pelmevex.matrixxchat.core.network

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ConversationListMutationApi {
    /**
     * Relative paths resolve against the Retrofit base URL.
     */
    @POST("im/chat/delete")
    suspend fun delete(
        @Header("X-Idempotency-Key") operationId: String,
        @Body request: DeleteConversationRequest,
    ): ApiEnvelope<ConversationMutationAck>

    @POST("im/chat/set_sort")
    suspend fun setSort(
        @Header("X-Idempotency-Key") operationId: String,
        @Body request: SetConversationSortRequest,
    ): ApiEnvelope<ConversationMutationAck>

    @POST("im/chat/mute")
    suspend fun setMute(
        @Header("X-Idempotency-Key") operationId: String,
        @Body request: SetConversationMuteRequest,
    ): ApiEnvelope<ConversationMutationAck>
}
