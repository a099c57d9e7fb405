/*
 * Holds one chat record that kotlinx.serialization converts to and from JSON, with each property
 * bound to its snake_case key through @SerialName.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only chat_id; any other absent key takes its default (zero, an empty name, or
 * a null revision), so a sparse payload still yields a ChatDto.
 */
@Serializable
data class ChatDto(
    @SerialName("chat_id") val chatId: Long,
    @SerialName("typ") val typ: Int = 0,
    @SerialName("name") val name: String = "",
    @SerialName("sort") val sort: Long = 0,
    @SerialName("last_time") val lastTime: Long = 0,
    /** 本端已读到的 chat_msg_idx */
    @SerialName("read_chat_msg_idx") val readChatIdx: Long = 0,
    @SerialName("other_read_idx") val otherReadIdx: Long = 0,
    @SerialName("msg_idx") val chatIdx: Long = 0,
    @SerialName("cover_idx") val coverIdx: Long = 0,
    @SerialName("hide_chat_msg_idx") val hideChatIdx: Long = 0,
    @SerialName("workspace_id") val workspaceId: Long = 0,
    @SerialName("unread_num") val unreadCount: Int = 0,
    @SerialName("mute") val mute: Int = 0,
    @SerialName("revision") val revision: String? = null,
)
