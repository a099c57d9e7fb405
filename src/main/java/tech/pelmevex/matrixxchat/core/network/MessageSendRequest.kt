/*
 * Request body for sending a chat message; its JSON uses snake_case keys for the chat, sender and
 * send time, and a missing thread_id decodes as 0.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageSendRequest(
    @SerialName("chat_id")
    val chatId: Long,
    @SerialName("send_id")
    val senderId: Long,
    @SerialName("send_time")
    val clientSendTimeMicros: Long,
    val typ: Int,
    val content: String,
    val cmid: String,
    @SerialName("thread_id")
    val threadId: Long = 0L,
)
