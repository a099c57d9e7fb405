/*
 * Wraps a network client's device-enrollment API as a closable session that also owns the
 * enrollment signer and an in-memory token store. Each of the four suspend calls checks the closed
 * flag first, then passes its request through unchanged and returns the server's envelope. Closing
 * sets the flag once and then releases the client, the signer and the token store in that order.
 * Any call made after close throws IllegalStateException.
 */
package tech.pelmevex.matrixxchat.session

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import tech.pelmevex.matrixxchat.core.auth.DeviceEnrollmentRemoteSession
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceEd25519Signer
import tech.pelmevex.matrixxchat.core.network.AccountInfoData
import tech.pelmevex.matrixxchat.core.network.ApiEnvelope
import tech.pelmevex.matrixxchat.core.network.DeviceRegistrationData
import tech.pelmevex.matrixxchat.core.network.DeviceRegistrationRequest
import tech.pelmevex.matrixxchat.core.network.DeviceReverificationData
import tech.pelmevex.matrixxchat.core.network.DeviceReverificationRequest
import tech.pelmevex.matrixxchat.core.network.DeviceVerifyStatusData
import tech.pelmevex.matrixxchat.core.network.DeviceVerifyStatusRequest
import tech.pelmevex.matrixxchat.core.network.EmptyJsonRequest
import tech.pelmevex.matrixxchat.core.network.ImNetworkClient
import tech.pelmevex.matrixxchat.core.network.InMemoryAccessTokenStore

/**
 * Retrofit-backed remote for device enrollment.
 *
 * Forwards only the account-info, verify-status, register, and re-verify
 * calls. Closing releases the client, the signer, and the stored token.
 */
internal class RetrofitDeviceEnrollmentRemote(
    private val client: ImNetworkClient,
    private val signer: StoredDeviceEd25519Signer,
    private val tokenStore: InMemoryAccessTokenStore
) : DeviceEnrollmentRemoteSession {
    /**
     * Only close sets this flag. Because it uses compareAndSet, the release steps run at most
     * once, even if close is called twice or from two threads at once.
     */
    private val closed = AtomicBoolean(false)

    override suspend fun accountInfo(): ApiEnvelope<AccountInfoData> {
        checkOpen()
        return client.deviceEnrollmentApi.accountInfo(EmptyJsonRequest())
    }

    override suspend fun checkVerifyStatus(
        request: DeviceVerifyStatusRequest
    ): ApiEnvelope<DeviceVerifyStatusData> {
        checkOpen()
        return client.deviceEnrollmentApi.checkVerifyStatus(request)
    }

    override suspend fun registerDevice(
        request: DeviceRegistrationRequest
    ): ApiEnvelope<DeviceRegistrationData> {
        checkOpen()
        return client.deviceEnrollmentApi.registerDevice(request)
    }

    override suspend fun reverifyDevice(
        request: DeviceReverificationRequest
    ): ApiEnvelope<DeviceReverificationData> {
        checkOpen()
        return client.deviceEnrollmentApi.reverifyDevice(request)
    }

    @Throws(IOException::class)
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // The nested finally blocks make the signer close and the token store clear even when an
        // earlier release step throws. If more than one step throws, the last exception thrown is
        // the one that propagates.
        try {
            client.close()
        } finally {
            try {
                signer.close()
            } finally {
                tokenStore.clear()
            }
        }
    }

    private fun checkOpen() {
        // The check only runs when a call starts, so a request already in flight is not stopped by
        // close.
        check(!closed.get()) { "Device enrollment session is closed" }
    }
}
