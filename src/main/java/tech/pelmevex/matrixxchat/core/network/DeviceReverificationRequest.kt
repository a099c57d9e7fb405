/*
 * Carries the body of a device reverification request, serialized with kotlinx.serialization under
 * snake_case keys.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three token fields default to null, so callers may leave out any of them; the OS type goes
 * out under the key os_typ.
 */
@Serializable
public data class DeviceReverificationRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("public_key") val publicKey: String,
    @SerialName("os_typ") val osType: Int,
    @SerialName("device_name") val deviceName: String,
    @SerialName("phone_token") val phoneToken: String? = null,
    @SerialName("email_token") val emailToken: String? = null,
    @SerialName("mfa_token") val mfaToken: String? = null,
)
