/*
 * Snapshot of one group thread: its look, status and sort order, last-message summary, and
 * per-user unread, mention, mute, pin and read-position values, with a version number.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

/**
 * Being a data class, equality, hashCode and copy take in every field, so two patches that differ
 * only in threadVersion or a timestamp are not equal.
 */
data class GroupThreadPatch(
    val threadId: Long,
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
    val threadVersion: Long
)
