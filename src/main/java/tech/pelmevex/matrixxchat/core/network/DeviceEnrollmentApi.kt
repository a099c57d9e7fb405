/*
 * Retrofit endpoints for account info and device verification, each a suspending POST with a JSON
 * body that returns an ApiEnvelope.
 */
package tech.pelmevex.matrixxchat.core.network

import retrofit2.http.Body
import retrofit2.http.POST

interface DeviceEnrollmentApi {
    /**
     * This is the only one of the four calls without a StoredDeviceSigned annotation.
     */
    @POST("app/api/account/info")
    suspend fun accountInfo(@Body request: EmptyJsonRequest): ApiEnvelope<AccountInfoData>

    /**
     * The status check is tagged REPEATABLE_READ, unlike the two write calls below.
     */
    @POST("app/api/auth/check-verify-status")
    @StoredDeviceSigned(SignatureReplayPolicy.REPEATABLE_READ)
    suspend fun checkVerifyStatus(@Body request: DeviceVerifyStatusRequest): ApiEnvelope<DeviceVerifyStatusData>

    /**
     * Registration and reverification both carry the CONSUMING_WRITE replay policy.
     */
    @POST("app/api/auth/verify-device")
    @StoredDeviceSigned(SignatureReplayPolicy.CONSUMING_WRITE)
    suspend fun registerDevice(@Body request: DeviceRegistrationRequest): ApiEnvelope<DeviceRegistrationData>

    @POST("app/api/auth/reverify-device")
    @StoredDeviceSigned(SignatureReplayPolicy.CONSUMING_WRITE)
    suspend fun reverifyDevice(@Body request: DeviceReverificationRequest): ApiEnvelope<DeviceReverificationData>
}
