/*
 * Carries one status string, serialized by kotlinx.serialization as a "status" field.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceVerifyStatusData(val status: String)
