/*
 * Declares Retrofit suspend POST endpoints for chat snapshots, chat changes and message history,
 * each returning its data wrapped in ApiEnvelope.
 */
package tech.pelmevex.matrixxchat.core.network

import retrofit2.http.Body
import retrofit2.http.POST

interface SyncVNextApi {
    @POST("im/chat/list/v3")
    suspend fun chatListV3(
        @Body request: ChatSnapshotRequest,
    ): ApiEnvelope<ChatSnapshotData>

    @POST("im/chat/changes/v1")
    suspend fun chatChangesV1(
        @Body request: ChatChangesRequest,
    ): ApiEnvelope<ChatChangesData>

    /**
     * Of the three calls, only history carries the signing marker, with repeatable-read replay.
     */
    @StoredDeviceSigned(SignatureReplayPolicy.REPEATABLE_READ)
    @POST("im/message/history/v2")
    suspend fun messageHistoryV2(
        @Body request: HistoryVNextRequest,
    ): ApiEnvelope<HistoryVNextData>
}
