/*
 * Server calls used during enrollment, each returning an envelope that the coordinator checks. A
 * nonzero code means the request was rejected, and missing data means the contract was broken. The
 * coordinator closes the session after one enrollment pass. In each pass, accountInfo and
 * checkVerifyStatus come first, followed by at most one call to registerDevice or reverifyDevice.
 */
package tech.pelmevex.matrixxchat.core.auth

import tech.pelmevex.matrixxchat.core.network.AccountInfoData
import tech.pelmevex.matrixxchat.core.network.ApiEnvelope
import tech.pelmevex.matrixxchat.core.network.DeviceRegistrationData
import tech.pelmevex.matrixxchat.core.network.DeviceRegistrationRequest
import tech.pelmevex.matrixxchat.core.network.DeviceReverificationData
import tech.pelmevex.matrixxchat.core.network.DeviceReverificationRequest
import tech.pelmevex.matrixxchat.core.network.DeviceVerifyStatusData
import tech.pelmevex.matrixxchat.core.network.DeviceVerifyStatusRequest

interface DeviceEnrollmentRemoteSession : AutoCloseable {
    suspend fun accountInfo(): ApiEnvelope<AccountInfoData>

    suspend fun registerDevice(
        request: DeviceRegistrationRequest,
    ): ApiEnvelope<DeviceRegistrationData>

    suspend fun reverifyDevice(
        request: DeviceReverificationRequest,
    ): ApiEnvelope<DeviceReverificationData>

    suspend fun checkVerifyStatus(
        request: DeviceVerifyStatusRequest,
    ): ApiEnvelope<DeviceVerifyStatusData>
}
