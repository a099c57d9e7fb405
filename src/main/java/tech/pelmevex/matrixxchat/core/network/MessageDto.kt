/*
 * Defines the serializable shape of one chat message, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If cmid, send_time or thread_id are absent from the JSON, they default to null, 0 and 0.
 */
@Serializable
data class MessageDto(
    @SerialName("id")
    val messageId: Long,
    @SerialName("chat_id")
    val chatId: Long,
    @SerialName("chat_idx")
    val chatIdx: Long,
    @SerialName("send_id")
    val senderId: Long,
    val typ: Int,
    val content: String,
    val cmid: String? = null,
    @SerialName("send_time")
    val sendTime: Long = 0,
    @SerialName("thread_id")
    val threadId: Long = 0,
)
