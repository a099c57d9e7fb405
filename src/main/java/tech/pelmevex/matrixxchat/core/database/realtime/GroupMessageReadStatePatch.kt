/*
 * Carries a group message's read, unread and total counts, tagged with its source event id and
 * update time, plus per-member read entries.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class GroupMessageReadStatePatch(
    val chatId: Long,
    val groupId: Long,
    val messageId: Long,
    val readCount: Int,
    val unreadCount: Int,
    val totalCount: Int,
    val sourceEventId: Long,
    val updatedAt: Long,
    val members: List<GroupMessageReadMemberPatch> = emptyList()
)
