package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Exact read state of one group message.
 */
@Serializable
data class GroupMessageReadStateDto(
    @SerialName("group_id") val groupId: Long,
    @SerialName("message_id") val messageId: Long,
    @SerialName("read_count") val readCount: Int,
    @SerialName("unread_count") val unreadCount: Int,
    @SerialName("total_count") val totalCount: Int,
    val read: List<GroupReadMemberDto> = emptyList(),
    val unread: List<GroupReadMemberDto> = emptyList(),
)
