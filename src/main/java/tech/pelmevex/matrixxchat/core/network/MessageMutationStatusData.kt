/*
 * Holds the status of one message mutation in a chat, decoded by kotlinx.serialization from
 * snake_case JSON keys.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only receipt and rejectionCode have defaults, so only they may be missing from the JSON.
 */
@Serializable
data class MessageMutationStatusData(
    @SerialName("contract_version") val contractVersion: String,
    val state: MessageMutationStateDto,
    @SerialName("chat_id") val chatId: Long,
    val cmid: String,
    @SerialName("payload_digest") val payloadDigest: String,
    @SerialName("request_id") val requestId: String,
    val receipt: MessageSendData? = null,
    @SerialName("rejection_code") val rejectionCode: String? = null,
)
