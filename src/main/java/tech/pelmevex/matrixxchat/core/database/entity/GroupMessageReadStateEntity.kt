/*
 * Read, unread and total counts for one group message, with the event id that produced them.
 */
package tech.pelmevex.matrixxchat.core.database.entity

data class GroupMessageReadStateEntity(
    val chatId: Long,
    val groupId: Long,
    val messageId: Long,
    val readCount: Int,
    val unreadCount: Int,
    val totalCount: Int,
    val sourceEventId: Long,
    val updatedAt: Long
)
