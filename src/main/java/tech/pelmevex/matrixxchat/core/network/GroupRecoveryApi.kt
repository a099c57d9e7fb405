/*
 * Declares the two group reads realtime recovery makes, each a form-encoded POST returning its DTO
 * inside an ApiEnvelope.
 */
package tech.pelmevex.matrixxchat.core.network

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Exact group reads used by realtime recovery (form-encoded, device-signed).
 */
interface GroupRecoveryApi {
    /**
     * Both calls are device-signed with the REPEATABLE_READ replay policy and send their ids as
     * form fields.
     */
    @FormUrlEncoded
    @StoredDeviceSigned(SignatureReplayPolicy.REPEATABLE_READ)
    @POST(ImEndpointPaths.GROUP_MESSAGE_READ_LIST)
    suspend fun groupMessageReadState(
        @Field("group_id") groupId: Long,
        @Field("message_id") messageId: Long,
    ): ApiEnvelope<GroupMessageReadStateDto>

    @FormUrlEncoded
    @StoredDeviceSigned(SignatureReplayPolicy.REPEATABLE_READ)
    @POST(ImEndpointPaths.GROUP_THREAD_LIST)
    suspend fun groupThreadList(
        @Field("group_id") groupId: Long,
    ): ApiEnvelope<GroupThreadListDto>
}
