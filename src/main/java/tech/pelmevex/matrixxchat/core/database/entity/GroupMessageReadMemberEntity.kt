/*
 * One member's read status for one group message: display fields, a read flag, a nullable readAt
 * and the source event id.
 */
package tech.pelmevex.matrixxchat.core.database.entity

data class GroupMessageReadMemberEntity(
    val chatId: Long,
    val groupId: Long,
    val messageId: Long,
    val userId: Long,
    val userName: String,
    val groupAlias: String,
    val groupNickname: String,
    val icon: String,
    val iconGaussian: String,
    val read: Boolean,
    val readAt: Long?,
    val sourceEventId: Long,
    val updatedAt: Long
)
