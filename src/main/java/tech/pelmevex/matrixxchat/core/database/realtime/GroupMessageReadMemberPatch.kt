/*
 * Holds one group member's read state for a message: identity and display fields, a read flag, and
 * a read time that may be null.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class GroupMessageReadMemberPatch(
    val userId: Long,
    val userName: String,
    val groupAlias: String,
    val groupNickname: String,
    val icon: String,
    val iconGaussian: String,
    val read: Boolean,
    val readAt: Long?
)
