package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One member of a group message's read list; readAt is present only for members who read it.
 */
@Serializable
data class GroupReadMemberDto(
    @SerialName("user_id") val userId: Long,
    @SerialName("user_name") val userName: String = "",
    @SerialName("group_alias") val groupAlias: String = "",
    @SerialName("group_nickname") val groupNickname: String = "",
    val icon: String = "",
    @SerialName("icon_gaussian") val iconGaussian: String = "",
    @SerialName("read_at") val readAt: Long? = null,
)
