package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Transport contract for one thread inside a group.
 */
@Serializable
data class GroupThreadDto(
    @SerialName("thread_id") val threadId: Long,
    @SerialName("group_id") val groupId: Long,
    val name: String = "",
    val icon: String = "",
    @SerialName("icon_color") val iconColor: String = "1565C0",
    @SerialName("is_default") val isDefault: Boolean = false,
    val status: Int = 1,
    @SerialName("sort_order") val sortOrder: Long = 0L,
    @SerialName("creator_id") val creatorId: Long = 0L,
    @SerialName("message_count") val messageCount: Int = 0,
    @SerialName("last_message_preview") val lastMessagePreview: String = "",
    @SerialName("last_message_time") val lastMessageTime: Long = 0L,
    @SerialName("latest_chat_idx") val latestChatIdx: Long = 0L,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("mentioned_count") val mentionedCount: Int = 0,
    val muted: Boolean = false,
    @SerialName("mute_until") val muteUntil: Long = 0L,
    val pinned: Boolean = false,
    @SerialName("read_chat_idx") val readChatIdx: Long = 0L,
    @SerialName("marked_unread") val markedUnread: Boolean = false,
    @SerialName("create_time") val createTime: Long = 0L,
    @SerialName("update_time") val updateTime: Long = 0L,
    @SerialName("thread_version") val threadVersion: Long = 0L,
)
