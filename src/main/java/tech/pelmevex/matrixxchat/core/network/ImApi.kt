/*
 * Declares Retrofit suspend calls whose responses arrive wrapped in ApiEnvelope, with paths taken
 * from the ImEndpointPaths constants.
 */
package tech.pelmevex.matrixxchat.core.network

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ImApi {

    /**
     * Sends ChatListRequest through the configured converter as the request body, whereas
     * messageHistory sends form fields and carries the device-signing annotation.
     */
    @POST(ImEndpointPaths.CHAT_LIST_V2)
    suspend fun chatList(
        @Body request: ChatListRequest,
    ): ApiEnvelope<ChatListData>

    /**
     * Index-based paged message history read (form-encoded, device-signed).
     */
    @FormUrlEncoded
    @StoredDeviceSigned(replayPolicy = SignatureReplayPolicy.REPEATABLE_READ)
    @POST(ImEndpointPaths.MESSAGE_HISTORY)
    suspend fun messageHistory(
        @Field("chat_id") chatId: Long,
        @Field("chat_idx") chatIdx: Long,
        @Field("count") count: Int,
        @Field("forward") forward: Int,
        @Field("must") must: Int = 1,
    ): ApiEnvelope<List<MessageDto>>
}
