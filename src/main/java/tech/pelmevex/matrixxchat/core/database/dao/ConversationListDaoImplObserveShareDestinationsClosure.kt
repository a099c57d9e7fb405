/*
 * Runs a two-parameter query on a supplied connection and maps every result row into a
 * ConversationEntity, keeping rows in the order the query returns them. The class is a suspending
 * function object. The caller fixes the SQL text, the chat id and the limit at construction, then
 * invokes it with a SQLiteConnection. During the call the statement is prepared and both values
 * are bound. Each column position is looked up once by name, the rows are stepped through until
 * none remain, and the statement is closed at the end.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity

/**
 * Reads the conversations offered as share destinations, excluding [sourceChatId] and
 * returning at most [limit] rows.
 */
internal class ConversationListDaoImplObserveShareDestinationsClosure(
	private val sql: String,
	private val sourceChatId: Long,
	private val limit: Int
) : suspend (SQLiteConnection) -> List<ConversationEntity> {

	override suspend fun invoke(connection: SQLiteConnection): List<ConversationEntity> {
		// The prepared statement belongs to this call alone and is released in the finally block,
		// whether mapping finishes normally or throws.
		val _stmt = connection.prepare(sql)
		var _argIndex = 1
		try {
			// Placeholders are 1-based, so the first parameter in sql receives sourceChatId and
			// the second receives limit; the SQL text must list them in that order.
			_stmt.bindLong(_argIndex, sourceChatId)
			_argIndex = 2
			// The Int limit is widened to Long because integers are bound as longs; the widening
			// never changes the value.
			_stmt.bindLong(_argIndex, limit.toLong())
			// Every column position is resolved by name once, before stepping, so the loop reads
			// by index only. If the result set lacks any of these names, an exception is thrown
			// here before any row is read, and the statement is still closed.
			val _columnIndexOfChatId = getColumnIndexOrThrow(_stmt, "chatId")
			val _columnIndexOfTitle = getColumnIndexOrThrow(_stmt, "title")
			val _columnIndexOfPreview = getColumnIndexOrThrow(_stmt, "preview")
			val _columnIndexOfServerSort = getColumnIndexOrThrow(_stmt, "serverSort")
			val _columnIndexOfLastActivityAt = getColumnIndexOrThrow(_stmt, "lastActivityAt")
			val _columnIndexOfDraftText = getColumnIndexOrThrow(_stmt, "draftText")
			val _columnIndexOfDraftMode = getColumnIndexOrThrow(_stmt, "draftMode")
			val _columnIndexOfDraftTargetLocalId = getColumnIndexOrThrow(_stmt, "draftTargetLocalId")
			val _columnIndexOfDraftTargetMessageId = getColumnIndexOrThrow(_stmt, "draftTargetMessageId")
			val _columnIndexOfDraftTargetPreview = getColumnIndexOrThrow(_stmt, "draftTargetPreview")
			val _columnIndexOfRecordingState = getColumnIndexOrThrow(_stmt, "recordingState")
			val _columnIndexOfRecordingDraftId = getColumnIndexOrThrow(_stmt, "recordingDraftId")
			val _columnIndexOfRecordingElapsedMillis = getColumnIndexOrThrow(_stmt, "recordingElapsedMillis")
			val _columnIndexOfDraftUpdatedAt = getColumnIndexOrThrow(_stmt, "draftUpdatedAt")
			val _columnIndexOfLocalActivityAt = getColumnIndexOrThrow(_stmt, "localActivityAt")
			val _columnIndexOfLastMessageLocalId = getColumnIndexOrThrow(_stmt, "lastMessageLocalId")
			val _columnIndexOfMaxChatIdx = getColumnIndexOrThrow(_stmt, "maxChatIdx")
			val _columnIndexOfReadChatIdx = getColumnIndexOrThrow(_stmt, "readChatIdx")
			val _columnIndexOfOtherReadIdx = getColumnIndexOrThrow(_stmt, "otherReadIdx")
			val _columnIndexOfUnreadCount = getColumnIndexOrThrow(_stmt, "unreadCount")
			val _columnIndexOfMentionCount = getColumnIndexOrThrow(_stmt, "mentionCount")
			val _columnIndexOfReactionCount = getColumnIndexOrThrow(_stmt, "reactionCount")
			val _columnIndexOfArchived = getColumnIndexOrThrow(_stmt, "archived")
			val _columnIndexOfMuted = getColumnIndexOrThrow(_stmt, "muted")
			val _columnIndexOfPinned = getColumnIndexOrThrow(_stmt, "pinned")
			val _columnIndexOfArchiveKind = getColumnIndexOrThrow(_stmt, "archiveKind")
			val _columnIndexOfArchiveAtChatIdx = getColumnIndexOrThrow(_stmt, "archiveAtChatIdx")
			val _columnIndexOfMarkedUnread = getColumnIndexOrThrow(_stmt, "markedUnread")
			val _columnIndexOfPinOverrideSort = getColumnIndexOrThrow(_stmt, "pinOverrideSort")
			val _columnIndexOfMuteOverride = getColumnIndexOrThrow(_stmt, "muteOverride")
			val _columnIndexOfRemovedThroughChatIdx = getColumnIndexOrThrow(_stmt, "removedThroughChatIdx")
			val _columnIndexOfSourceRevision = getColumnIndexOrThrow(_stmt, "sourceRevision")
			// This list stays empty, and is returned empty, when the query yields no rows.
			val _result = mutableListOf<ConversationEntity>()
			// step returns true while a row is available and false once the results are exhausted,
			// which ends the loop.
			while (_stmt.step()) {
				val _item: ConversationEntity
				val _tmpChatId: Long
				// Columns read without an isNull check fill non-null properties. Each nullable
				// property is read behind an isNull test instead, so a SQL NULL becomes Kotlin
				// null.
				_tmpChatId = _stmt.getLong(_columnIndexOfChatId)
				val _tmpTitle: String
				_tmpTitle = _stmt.getText(_columnIndexOfTitle)
				val _tmpPreview: String
				_tmpPreview = _stmt.getText(_columnIndexOfPreview)
				val _tmpServerSort: Long
				_tmpServerSort = _stmt.getLong(_columnIndexOfServerSort)
				val _tmpLastActivityAt: Long
				_tmpLastActivityAt = _stmt.getLong(_columnIndexOfLastActivityAt)
				val _tmpDraftText: String
				_tmpDraftText = _stmt.getText(_columnIndexOfDraftText)
				val _tmpDraftMode: String
				_tmpDraftMode = _stmt.getText(_columnIndexOfDraftMode)
				// Nullable text is handled the same way: the isNull test runs first, so a NULL
				// column yields null instead of being read through getText.
				val _tmpDraftTargetLocalId: String?
				if (_stmt.isNull(_columnIndexOfDraftTargetLocalId)) {
					_tmpDraftTargetLocalId = null
				} else {
					_tmpDraftTargetLocalId = _stmt.getText(_columnIndexOfDraftTargetLocalId)
				}
				val _tmpDraftTargetMessageId: Long?
				if (_stmt.isNull(_columnIndexOfDraftTargetMessageId)) {
					_tmpDraftTargetMessageId = null
				} else {
					_tmpDraftTargetMessageId = _stmt.getLong(_columnIndexOfDraftTargetMessageId)
				}
				val _tmpDraftTargetPreview: String?
				if (_stmt.isNull(_columnIndexOfDraftTargetPreview)) {
					_tmpDraftTargetPreview = null
				} else {
					_tmpDraftTargetPreview = _stmt.getText(_columnIndexOfDraftTargetPreview)
				}
				val _tmpRecordingState: String
				_tmpRecordingState = _stmt.getText(_columnIndexOfRecordingState)
				val _tmpRecordingDraftId: String?
				if (_stmt.isNull(_columnIndexOfRecordingDraftId)) {
					_tmpRecordingDraftId = null
				} else {
					_tmpRecordingDraftId = _stmt.getText(_columnIndexOfRecordingDraftId)
				}
				val _tmpRecordingElapsedMillis: Long
				_tmpRecordingElapsedMillis = _stmt.getLong(_columnIndexOfRecordingElapsedMillis)
				val _tmpDraftUpdatedAt: Long?
				if (_stmt.isNull(_columnIndexOfDraftUpdatedAt)) {
					_tmpDraftUpdatedAt = null
				} else {
					_tmpDraftUpdatedAt = _stmt.getLong(_columnIndexOfDraftUpdatedAt)
				}
				val _tmpLocalActivityAt: Long?
				if (_stmt.isNull(_columnIndexOfLocalActivityAt)) {
					_tmpLocalActivityAt = null
				} else {
					_tmpLocalActivityAt = _stmt.getLong(_columnIndexOfLocalActivityAt)
				}
				val _tmpLastMessageLocalId: String?
				if (_stmt.isNull(_columnIndexOfLastMessageLocalId)) {
					_tmpLastMessageLocalId = null
				} else {
					_tmpLastMessageLocalId = _stmt.getText(_columnIndexOfLastMessageLocalId)
				}
				val _tmpMaxChatIdx: Long
				_tmpMaxChatIdx = _stmt.getLong(_columnIndexOfMaxChatIdx)
				val _tmpReadChatIdx: Long
				_tmpReadChatIdx = _stmt.getLong(_columnIndexOfReadChatIdx)
				val _tmpOtherReadIdx: Long
				_tmpOtherReadIdx = _stmt.getLong(_columnIndexOfOtherReadIdx)
				val _tmpUnreadCount: Int
				// Counts are fetched as Long and narrowed with toInt, which keeps only the low 32
				// bits of the stored value.
				_tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
				val _tmpMentionCount: Int
				_tmpMentionCount = _stmt.getLong(_columnIndexOfMentionCount).toInt()
				val _tmpReactionCount: Int
				_tmpReactionCount = _stmt.getLong(_columnIndexOfReactionCount).toInt()
				val _tmpArchived: Boolean
				// Booleans are stored as integers: 0 reads as false and any nonzero value reads as
				// true, so a stored 2 also maps to true.
				val _tmp: Int
				_tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
				_tmpArchived = _tmp != 0
				val _tmpMuted: Boolean
				val _tmp_1: Int
				_tmp_1 = _stmt.getLong(_columnIndexOfMuted).toInt()
				_tmpMuted = _tmp_1 != 0
				val _tmpPinned: Boolean
				val _tmp_2: Int
				_tmp_2 = _stmt.getLong(_columnIndexOfPinned).toInt()
				_tmpPinned = _tmp_2 != 0
				val _tmpArchiveKind: String
				_tmpArchiveKind = _stmt.getText(_columnIndexOfArchiveKind)
				val _tmpArchiveAtChatIdx: Long?
				if (_stmt.isNull(_columnIndexOfArchiveAtChatIdx)) {
					_tmpArchiveAtChatIdx = null
				} else {
					_tmpArchiveAtChatIdx = _stmt.getLong(_columnIndexOfArchiveAtChatIdx)
				}
				val _tmpMarkedUnread: Boolean
				val _tmp_3: Int
				_tmp_3 = _stmt.getLong(_columnIndexOfMarkedUnread).toInt()
				_tmpMarkedUnread = _tmp_3 != 0
				val _tmpPinOverrideSort: Long?
				if (_stmt.isNull(_columnIndexOfPinOverrideSort)) {
					_tmpPinOverrideSort = null
				} else {
					_tmpPinOverrideSort = _stmt.getLong(_columnIndexOfPinOverrideSort)
				}
				// Unlike the other flags, muteOverride has three states. NULL stays null, 0
				// becomes false, and any other value becomes true, because the let below applies
				// the nonzero test only when a value is present.
				val _tmpMuteOverride: Boolean?
				val _tmp_4: Int?
				if (_stmt.isNull(_columnIndexOfMuteOverride)) {
					_tmp_4 = null
				} else {
					_tmp_4 = _stmt.getLong(_columnIndexOfMuteOverride).toInt()
				}
				_tmpMuteOverride = _tmp_4?.let { it != 0 }
				val _tmpRemovedThroughChatIdx: Long?
				if (_stmt.isNull(_columnIndexOfRemovedThroughChatIdx)) {
					_tmpRemovedThroughChatIdx = null
				} else {
					_tmpRemovedThroughChatIdx = _stmt.getLong(_columnIndexOfRemovedThroughChatIdx)
				}
				val _tmpSourceRevision: String?
				if (_stmt.isNull(_columnIndexOfSourceRevision)) {
					_tmpSourceRevision = null
				} else {
					_tmpSourceRevision = _stmt.getText(_columnIndexOfSourceRevision)
				}
				// Arguments are passed by position, so their order must match the
				// ConversationEntity constructor exactly. Adding or reordering a column means
				// updating both the index lookups above and this call.
				_item = ConversationEntity(_tmpChatId,_tmpTitle,_tmpPreview,_tmpServerSort,_tmpLastActivityAt,_tmpDraftText,_tmpDraftMode,_tmpDraftTargetLocalId,_tmpDraftTargetMessageId,_tmpDraftTargetPreview,_tmpRecordingState,_tmpRecordingDraftId,_tmpRecordingElapsedMillis,_tmpDraftUpdatedAt,_tmpLocalActivityAt,_tmpLastMessageLocalId,_tmpMaxChatIdx,_tmpReadChatIdx,_tmpOtherReadIdx,_tmpUnreadCount,_tmpMentionCount,_tmpReactionCount,_tmpArchived,_tmpMuted,_tmpPinned,_tmpArchiveKind,_tmpArchiveAtChatIdx,_tmpMarkedUnread,_tmpPinOverrideSort,_tmpMuteOverride,_tmpRemovedThroughChatIdx,_tmpSourceRevision)
				_result.add(_item)
			}
			// Returning inside try still runs the finally block, so the statement is closed before
			// the list reaches the caller.
			return _result
		} finally {
			_stmt.close()
		}
	}
}
