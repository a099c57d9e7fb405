/*
 * Writes every column of a ConversationEntity back to its existing row in conversations, finding
 * the row by chatId. The base update adapter prepares the UPDATE from createQuery and calls bind
 * per entity. Indexes 1 to 32 fill the SET list in column order, and index 33 fills the WHERE key.
 * Values are converted the same way as in the insert adapter: booleans as 0 or 1, Int counters
 * widened to Long, and absent nullable values as NULL. Because the key comes from the entity
 * itself, an entity whose chatId has no stored row changes nothing.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity

@Suppress("ktlint", "ktlint:standard:property-naming", "KotlinNativeAnnotationInDependentSharedSource", "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER", "CanBeVal", "CascadeElse", "DEPRECATION", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "MayBeConstant", "PrivatePropertyName", "RedundantModalityModifier", "UNCHECKED_CAST", "REDUNDANT_ELSE_IN_WHEN")
public class ConversationSyncDaoImplClosure2 internal constructor() : EntityDeleteOrUpdateAdapter<ConversationEntity>() {
	/**
	 * chatId appears in both SET and WHERE and is bound from the same property, so the assignment
	 * rewrites the key with its own value. This statement therefore cannot move a row to a new
	 * chatId. For example, chatId 42 gives SET chatId = 42 ... WHERE chatId = 42.
	 */
	protected override fun createQuery(): String = "UPDATE `conversations` SET `chatId` = ?,`title` = ?,`preview` = ?,`serverSort` = ?,`lastActivityAt` = ?,`draftText` = ?,`draftMode` = ?,`draftTargetLocalId` = ?,`draftTargetMessageId` = ?,`draftTargetPreview` = ?,`recordingState` = ?,`recordingDraftId` = ?,`recordingElapsedMillis` = ?,`draftUpdatedAt` = ?,`localActivityAt` = ?,`lastMessageLocalId` = ?,`maxChatIdx` = ?,`readChatIdx` = ?,`otherReadIdx` = ?,`unreadCount` = ?,`mentionCount` = ?,`reactionCount` = ?,`archived` = ?,`muted` = ?,`pinned` = ?,`archiveKind` = ?,`archiveAtChatIdx` = ?,`markedUnread` = ?,`pinOverrideSort` = ?,`muteOverride` = ?,`removedThroughChatIdx` = ?,`sourceRevision` = ? WHERE `chatId` = ?"

	/**
	 * Every column is overwritten, so the entity must be fully populated. A nullable property left
	 * null clears that column to NULL instead of keeping the stored value.
	 */
	protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
		statement.bindLong(index = 1, value = entity.chatId)
		statement.bindText(index = 2, value = entity.title)
		statement.bindText(index = 3, value = entity.preview)
		statement.bindLong(index = 4, value = entity.serverSort)
		statement.bindLong(index = 5, value = entity.lastActivityAt)
		statement.bindText(index = 6, value = entity.draftText)
		statement.bindText(index = 7, value = entity.draftMode)
		// Each nullable value is read once into a local so the null check and the bind use the
		// same value; null binds SQL NULL.
		val _tmpdraftTargetLocalId: String? = entity.draftTargetLocalId
		if (_tmpdraftTargetLocalId == null) {
			statement.bindNull(index = 8)
		} else {
			statement.bindText(index = 8, value = _tmpdraftTargetLocalId)
		}
		val _tmpdraftTargetMessageId: Long? = entity.draftTargetMessageId
		if (_tmpdraftTargetMessageId == null) {
			statement.bindNull(index = 9)
		} else {
			statement.bindLong(index = 9, value = _tmpdraftTargetMessageId)
		}
		val _tmpdraftTargetPreview: String? = entity.draftTargetPreview
		if (_tmpdraftTargetPreview == null) {
			statement.bindNull(index = 10)
		} else {
			statement.bindText(index = 10, value = _tmpdraftTargetPreview)
		}
		statement.bindText(index = 11, value = entity.recordingState)
		val _tmprecordingDraftId: String? = entity.recordingDraftId
		if (_tmprecordingDraftId == null) {
			statement.bindNull(index = 12)
		} else {
			statement.bindText(index = 12, value = _tmprecordingDraftId)
		}
		statement.bindLong(index = 13, value = entity.recordingElapsedMillis)
		val _tmpdraftUpdatedAt: Long? = entity.draftUpdatedAt
		if (_tmpdraftUpdatedAt == null) {
			statement.bindNull(index = 14)
		} else {
			statement.bindLong(index = 14, value = _tmpdraftUpdatedAt)
		}
		val _tmplocalActivityAt: Long? = entity.localActivityAt
		if (_tmplocalActivityAt == null) {
			statement.bindNull(index = 15)
		} else {
			statement.bindLong(index = 15, value = _tmplocalActivityAt)
		}
		val _tmplastMessageLocalId: String? = entity.lastMessageLocalId
		if (_tmplastMessageLocalId == null) {
			statement.bindNull(index = 16)
		} else {
			statement.bindText(index = 16, value = _tmplastMessageLocalId)
		}
		statement.bindLong(index = 17, value = entity.maxChatIdx)
		statement.bindLong(index = 18, value = entity.readChatIdx)
		statement.bindLong(index = 19, value = entity.otherReadIdx)
		// Int counters are widened to Long for binding without changing their value.
		statement.bindLong(index = 20, value = entity.unreadCount.toLong())
		statement.bindLong(index = 21, value = entity.mentionCount.toLong())
		statement.bindLong(index = 22, value = entity.reactionCount.toLong())
		// true binds 1 and false binds 0, the same encoding the insert adapter uses, so rows
		// written by either adapter read back the same way.
		val _tmp: Int = if (entity.archived) 1 else 0
		statement.bindLong(index = 23, value = _tmp.toLong())
		val _tmp_1: Int = if (entity.muted) 1 else 0
		statement.bindLong(index = 24, value = _tmp_1.toLong())
		val _tmp_2: Int = if (entity.pinned) 1 else 0
		statement.bindLong(index = 25, value = _tmp_2.toLong())
		statement.bindText(index = 26, value = entity.archiveKind)
		val _tmparchiveAtChatIdx: Long? = entity.archiveAtChatIdx
		if (_tmparchiveAtChatIdx == null) {
			statement.bindNull(index = 27)
		} else {
			statement.bindLong(index = 27, value = _tmparchiveAtChatIdx)
		}
		val _tmp_3: Int = if (entity.markedUnread) 1 else 0
		statement.bindLong(index = 28, value = _tmp_3.toLong())
		val _tmppinOverrideSort: Long? = entity.pinOverrideSort
		if (_tmppinOverrideSort == null) {
			statement.bindNull(index = 29)
		} else {
			statement.bindLong(index = 29, value = _tmppinOverrideSort)
		}
		// null stays NULL, true becomes 1 and false becomes 0, so updating a row with no override
		// keeps it distinct from a false override.
		val _tmpmuteOverride: Boolean? = entity.muteOverride
		val _tmpmuteOverride_1: Int? = _tmpmuteOverride?.let { if (it) 1 else 0 }
		if (_tmpmuteOverride_1 == null) {
			statement.bindNull(index = 30)
		} else {
			statement.bindLong(index = 30, value = _tmpmuteOverride_1.toLong())
		}
		val _tmpremovedThroughChatIdx: Long? = entity.removedThroughChatIdx
		if (_tmpremovedThroughChatIdx == null) {
			statement.bindNull(index = 31)
		} else {
			statement.bindLong(index = 31, value = _tmpremovedThroughChatIdx)
		}
		val _tmpsourceRevision: String? = entity.sourceRevision
		if (_tmpsourceRevision == null) {
			statement.bindNull(index = 32)
		} else {
			statement.bindText(index = 32, value = _tmpsourceRevision)
		}
		// Index 33 is the WHERE placeholder, the 33rd question mark in the query. It must stay
		// last and be bound from chatId, or the update targets a different row or none at all.
		statement.bindLong(index = 33, value = entity.chatId)
	}
}
