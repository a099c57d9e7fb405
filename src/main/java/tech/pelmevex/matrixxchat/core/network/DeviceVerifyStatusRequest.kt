/*
 * Serializes to a JSON object whose "pub_key" field holds the public key string.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceVerifyStatusRequest(@SerialName("pub_key") val publicKey: String)
