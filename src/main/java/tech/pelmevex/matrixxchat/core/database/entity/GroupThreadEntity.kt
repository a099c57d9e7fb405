/*
 * Holds one thread of a group chat as an immutable value with no logic of its own; as a data
 * class, it compares, hashes and copies by all twenty-six fields.
 */
package tech.pelmevex.matrixxchat.core.database.entity

/**
 * Every property is a non-null val, so a changed thread is a new instance, for example via copy,
 * and absent values cannot be null.
 */
data class GroupThreadEntity(
    val groupId: Long,
    val threadId: Long,
    val chatId: Long,
    val name: String,
    val icon: String,
    val iconColor: String,
    val isDefault: Boolean,
    val status: Int,
    val sortOrder: Long,
    val creatorId: Long,
    val messageCount: Int,
    val lastMessagePreview: String,
    val lastMessageTime: Long,
    val latestChatIdx: Long,
    val unreadCount: Int,
    val mentionedCount: Int,
    val muted: Boolean,
    val muteUntil: Long,
    val pinned: Boolean,
    val readChatIdx: Long,
    val markedUnread: Boolean,
    val createTime: Long,
    val updateTime: Long,
    val threadVersion: Long,
    val snapshotVersion: Long,
    val sourceEventId: Long,
)
