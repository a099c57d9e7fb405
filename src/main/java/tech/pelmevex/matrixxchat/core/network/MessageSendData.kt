/*
 * Serializable message-send record holding chat and message indexes, ids and time under snake_case
 * JSON keys.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing thread_id decodes as 0L.
 */
@Serializable
data class MessageSendData(
    @SerialName("chat_idx") val chatIdx: Long,
    @SerialName("msg_idx") val messageIndex: Long,
    @SerialName("message_id") val messageId: Long,
    val id: Long,
    @SerialName("thread_id") val threadId: Long = 0L,
    val time: Long,
)
