/*
 * Opens a remote enrollment session for an access token and a candidate key. The coordinator
 * closes every session it opens.
 */
package tech.pelmevex.matrixxchat.core.auth

import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceKeyMaterial
import tech.pelmevex.matrixxchat.core.session.SessionAccessToken

fun interface DeviceEnrollmentRemoteFactory {
    fun open(
        accessToken: SessionAccessToken,
        candidate: StoredDeviceKeyMaterial,
    ): DeviceEnrollmentRemoteSession
}
