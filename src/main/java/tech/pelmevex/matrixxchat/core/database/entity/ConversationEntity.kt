package tech.pelmevex.matrixxchat.core.database.entity

/**
 * One row of the conversations table; the parameters follow the table's column order, since
 * callers build it positionally. Booleans are stored as 0/1 and muteOverride keeps null apart from
 * an override that is off.
 */
data class ConversationEntity(
    val chatId: Long,
    val title: String,
    val preview: String,
    val serverSort: Long,
    val lastActivityAt: Long,
    val draftText: String,
    val draftMode: String,
    val draftTargetLocalId: String?,
    val draftTargetMessageId: Long?,
    val draftTargetPreview: String?,
    val recordingState: String,
    val recordingDraftId: String?,
    val recordingElapsedMillis: Long,
    val draftUpdatedAt: Long?,
    val localActivityAt: Long?,
    val lastMessageLocalId: String?,
    val maxChatIdx: Long,
    val readChatIdx: Long,
    val otherReadIdx: Long,
    val unreadCount: Int,
    val mentionCount: Int,
    val reactionCount: Int,
    val archived: Boolean,
    val muted: Boolean,
    val pinned: Boolean,
    val archiveKind: String,
    val archiveAtChatIdx: Long?,
    val markedUnread: Boolean,
    val pinOverrideSort: Long?,
    val muteOverride: Boolean?,
    val removedThroughChatIdx: Long?,
    val sourceRevision: String?,
)
