/*
 * Models an optional position in chat history as JSON-mapped fields decoded through
 * kotlinx.serialization.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so missing JSON keys still decode.
 */
@Serializable
data class HistoryTargetDto(
    @SerialName("read_chat_idx")
    val readChatIdx: Long? = null,
    @SerialName("chat_idx")
    val chatIdx: Long? = null,
    @SerialName("message_id")
    val messageId: Long? = null,
    @SerialName("server_time")
    val serverTime: Long? = null,
)
