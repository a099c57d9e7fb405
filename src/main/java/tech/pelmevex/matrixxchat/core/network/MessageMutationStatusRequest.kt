/*
 * Request body naming one message mutation by its chat, cmid and payload digest.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An omitted contractVersion is written only when the Json instance sets encodeDefaults.
 */
@Serializable
data class MessageMutationStatusRequest(
    @SerialName("contract_version") val contractVersion: String = "message-mutation-status-v1",
    @SerialName("chat_id") val chatId: Long,
    val cmid: String,
    @SerialName("payload_digest") val payloadDigest: String,
)
