/*
 * Builds an enrollment session for a candidate device key. It copies the access token into a fresh
 * in-memory store and creates a signer that takes its timestamps from a server clock. It then
 * creates a network client bound to both the store and the signer. The returned session owns all
 * three and releases them when it is closed. If client creation fails, the signer and store are
 * released here before the failure is rethrown, so nothing is left open.
 */
package tech.pelmevex.matrixxchat.session

import tech.pelmevex.matrixxchat.core.auth.DeviceEnrollmentRemoteFactory
import tech.pelmevex.matrixxchat.core.auth.DeviceEnrollmentRemoteSession
import tech.pelmevex.matrixxchat.core.crypto.ServerClockSigningTimestampSource
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceEd25519Signer
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceKeyMaterial
import tech.pelmevex.matrixxchat.core.network.AndroidMonotonicClock
import tech.pelmevex.matrixxchat.core.network.ImNetworkClient
import tech.pelmevex.matrixxchat.core.network.InMemoryAccessTokenStore
import tech.pelmevex.matrixxchat.core.network.NetworkClientFactory
import tech.pelmevex.matrixxchat.core.network.ServerClock
import tech.pelmevex.matrixxchat.core.session.SessionAccessToken

/** Opens a Retrofit-backed enrollment session for a candidate device key. */
internal object RetrofitDeviceEnrollmentRemoteFactory : DeviceEnrollmentRemoteFactory {
    override fun open(
        accessToken: SessionAccessToken,
        candidate: StoredDeviceKeyMaterial
    ): DeviceEnrollmentRemoteSession {
        val tokenStore = InMemoryAccessTokenStore()
        // Each session gets its own store, so clearing it on close does not affect other sessions.
        accessToken.use(tokenStore::update)

        // Enrollment signer for the candidate key, timestamped by the server clock.
        val signer = StoredDeviceEd25519Signer.createForEnrollment(
            material = candidate,
            timestampSource = ServerClockSigningTimestampSource(ServerClock(AndroidMonotonicClock()))
        )
        // Catching Throwable means cleanup runs on errors as well as exceptions.
        val client: ImNetworkClient = try {
            NetworkClientFactory.createClient(
                baseUrl = "http://10.0.2.2:8080/",
                clientVersion = "0.1.0-dev-debug",
                accessTokenStore = tokenStore,
                storedDeviceSigner = signer
            )
        } catch (failure: Throwable) {
            signer.close()
            tokenStore.clear()
            throw failure
        }

        // From here the session owns the client, signer and store, and the caller must close it to
        // release them.
        return RetrofitDeviceEnrollmentRemote(
            client = client,
            signer = signer,
            tokenStore = tokenStore
        )
    }
}
