/*
 * Rewrites an existing conversations row from a ConversationEntity. Room's update adapter takes
 * the UPDATE text from createQuery and calls bind for each entity, which fills all thirty-two
 * columns and then the key of the WHERE clause. Every column is overwritten, including those the
 * caller did not change, so the entity passed in must carry the full current state of the
 * conversation. The first thirty-two bindings mirror the insert adapter slot for slot; only the
 * thirty-third, the row key, is added.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity

/**
 * Holds no state, so one instance can handle every update of this entity type.
 */
class ConversationListDaoImplClosure2 internal constructor() : EntityDeleteOrUpdateAdapter<ConversationEntity>()
    {
    /**
     * The SET list follows the same column order as the bind indexes, and the trailing WHERE adds
     * a thirty-third placeholder for the row key.
     */
    protected override fun createQuery(): String =
        "UPDATE `conversations` SET `chatId` = ?,`title` = ?,`preview` = ?,`serverSort` = ?,`lastActivityAt` = ?,`draftText` = ?,`draftMode` = ?,`draftTargetLocalId` = ?,`draftTargetMessageId` = ?,`draftTargetPreview` = ?,`recordingState` = ?,`recordingDraftId` = ?,`recordingElapsedMillis` = ?,`draftUpdatedAt` = ?,`localActivityAt` = ?,`lastMessageLocalId` = ?,`maxChatIdx` = ?,`readChatIdx` = ?,`otherReadIdx` = ?,`unreadCount` = ?,`mentionCount` = ?,`reactionCount` = ?,`archived` = ?,`muted` = ?,`pinned` = ?,`archiveKind` = ?,`archiveAtChatIdx` = ?,`markedUnread` = ?,`pinOverrideSort` = ?,`muteOverride` = ?,`removedThroughChatIdx` = ?,`sourceRevision` = ? WHERE `chatId` = ?"

    /**
     * Nullable properties go through bindNull when absent, so clearing a field in the entity
     * clears it in the row as well instead of keeping the old value.
     */
    protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindLong(1, entity.chatId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.preview)
        statement.bindLong(4, entity.serverSort)
        statement.bindLong(5, entity.lastActivityAt)
        statement.bindText(6, entity.draftText)
        statement.bindText(7, entity.draftMode)
        val _tmpDraftTargetLocalId: String? = entity.draftTargetLocalId
        if (_tmpDraftTargetLocalId == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpDraftTargetLocalId)
        }
        val _tmpDraftTargetMessageId: Long? = entity.draftTargetMessageId
        if (_tmpDraftTargetMessageId == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, _tmpDraftTargetMessageId)
        }
        val _tmpDraftTargetPreview: String? = entity.draftTargetPreview
        if (_tmpDraftTargetPreview == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpDraftTargetPreview)
        }
        statement.bindText(11, entity.recordingState)
        val _tmpRecordingDraftId: String? = entity.recordingDraftId
        if (_tmpRecordingDraftId == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmpRecordingDraftId)
        }
        statement.bindLong(13, entity.recordingElapsedMillis)
        val _tmpDraftUpdatedAt: Long? = entity.draftUpdatedAt
        if (_tmpDraftUpdatedAt == null) {
            statement.bindNull(14)
        } else {
            statement.bindLong(14, _tmpDraftUpdatedAt)
        }
        val _tmpLocalActivityAt: Long? = entity.localActivityAt
        if (_tmpLocalActivityAt == null) {
            statement.bindNull(15)
        } else {
            statement.bindLong(15, _tmpLocalActivityAt)
        }
        val _tmpLastMessageLocalId: String? = entity.lastMessageLocalId
        if (_tmpLastMessageLocalId == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _tmpLastMessageLocalId)
        }
        statement.bindLong(17, entity.maxChatIdx)
        statement.bindLong(18, entity.readChatIdx)
        statement.bindLong(19, entity.otherReadIdx)
        statement.bindLong(20, entity.unreadCount.toLong())
        statement.bindLong(21, entity.mentionCount.toLong())
        statement.bindLong(22, entity.reactionCount.toLong())
        // Booleans are written as 1 for true and 0 for false, matching the insert path so both
        // writes produce the same stored form.
        val _tmp: Int = if (entity.archived) 1 else 0
        statement.bindLong(23, _tmp.toLong())
        val _tmp_1: Int = if (entity.muted) 1 else 0
        statement.bindLong(24, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.pinned) 1 else 0
        statement.bindLong(25, _tmp_2.toLong())
        statement.bindText(26, entity.archiveKind)
        val _tmpArchiveAtChatIdx: Long? = entity.archiveAtChatIdx
        if (_tmpArchiveAtChatIdx == null) {
            statement.bindNull(27)
        } else {
            statement.bindLong(27, _tmpArchiveAtChatIdx)
        }
        val _tmp_3: Int = if (entity.markedUnread) 1 else 0
        statement.bindLong(28, _tmp_3.toLong())
        val _tmpPinOverrideSort: Long? = entity.pinOverrideSort
        if (_tmpPinOverrideSort == null) {
            statement.bindNull(29)
        } else {
            statement.bindLong(29, _tmpPinOverrideSort)
        }
        val _tmpMuteOverride: Boolean? = entity.muteOverride
        // A null muteOverride binds NULL, true binds 1 and false binds 0, so an update can reset
        // the column to null.
        val _tmp_4: Int? = if (_tmpMuteOverride == null) null else (if (_tmpMuteOverride) 1 else 0)
        if (_tmp_4 == null) {
            statement.bindNull(30)
        } else {
            statement.bindLong(30, _tmp_4.toLong())
        }
        val _tmpRemovedThroughChatIdx: Long? = entity.removedThroughChatIdx
        if (_tmpRemovedThroughChatIdx == null) {
            statement.bindNull(31)
        } else {
            statement.bindLong(31, _tmpRemovedThroughChatIdx)
        }
        val _tmpSourceRevision: String? = entity.sourceRevision
        if (_tmpSourceRevision == null) {
            statement.bindNull(32)
        } else {
            statement.bindText(32, _tmpSourceRevision)
        }
        // The key reuses chatId, so for chatId 42 the statement sets chatId = 42 and matches WHERE
        // chatId = 42; the row is found by the entity's own chatId, and an entity whose chatId
        // matches no row changes nothing.
        statement.bindLong(33, entity.chatId)
    }
}
