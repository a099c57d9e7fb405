/*
 * Holds a serializable request made of a cursor and a limit.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Field contractVersion maps to key contract_version and defaults to chat-changes-v1.
 */
@Serializable
data class ChatChangesRequest(
    @SerialName("contract_version") val contractVersion: String = "chat-changes-v1",
    val cursor: String,
    val limit: Int,
)
