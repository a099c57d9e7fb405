/*
 * Holds a device reverification record decoded from JSON, with snake_case keys mapped to camelCase
 * properties.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * status is a plain String, so no allowed values are checked here.
 */
@Serializable
public data class DeviceReverificationData(
    @SerialName("requested_at") val requestedAt: Long,
    @SerialName("process_time") val processTime: Long,
    val status: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("public_key") val publicKey: String,
)
