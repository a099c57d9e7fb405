/*
 * Runs a caller-supplied SELECT on an SQLite connection and turns every result row into a
 * ConversationEntity. The instance is itself a suspend function of the connection. It keeps only
 * the SQL text and the chat ids, binds the ids to the statement's placeholders, resolves every
 * column position by name once, then walks the rows and maps each column to the entity field of
 * the same name. Each invoke prepares and closes its own statement, so the same instance can be
 * run again on another connection.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity

/**
 * Holds only the SQL text and the id list, both read-only; no statement, cursor or connection is
 * kept between calls.
 */
internal class ConversationSyncDaoImplConversationsByIdsClosure2(
    private val sql: String,
    private val chatIds: List<Long>,
) : suspend (SQLiteConnection) -> List<ConversationEntity> {
    /**
     * Prepares, binds, looks up columns, reads rows and closes, in that order. An exception from
     * any step after prepare still reaches the finally block, so the statement is closed, and the
     * exception then goes on to the caller.
     */
    override suspend fun invoke(connection: SQLiteConnection): List<ConversationEntity> {
        // Prepared before the try, so if prepare itself throws there is no statement to close.
        val _stmt: SQLiteStatement = connection.prepare(sql)
        // SQLite placeholders are numbered from 1, not 0.
        var _argIndex: Int = 1
        try {
            // Ids fill placeholders 1, 2, 3 and on in list order, so sql needs one placeholder per
            // id. For ids [7, 9], 7 goes to index 1 and 9 to index 2. An empty list binds nothing
            // and leaves the loop at once.
            for (_item: Long in chatIds) {
                _stmt.bindLong(_argIndex, _item)
                _argIndex++
            }
            // Positions are looked up by column name once, before any row is read, so the query
            // may list its columns in any order. A column missing from the result makes the lookup
            // throw, and then no rows are read at all.
            val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
            val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
            val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
            val _columnIndexOfServerSort: Int = getColumnIndexOrThrow(_stmt, "serverSort")
            val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
            val _columnIndexOfDraftText: Int = getColumnIndexOrThrow(_stmt, "draftText")
            val _columnIndexOfDraftMode: Int = getColumnIndexOrThrow(_stmt, "draftMode")
            val _columnIndexOfDraftTargetLocalId: Int = getColumnIndexOrThrow(_stmt, "draftTargetLocalId")
            val _columnIndexOfDraftTargetMessageId: Int = getColumnIndexOrThrow(_stmt, "draftTargetMessageId")
            val _columnIndexOfDraftTargetPreview: Int = getColumnIndexOrThrow(_stmt, "draftTargetPreview")
            val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
            val _columnIndexOfRecordingDraftId: Int = getColumnIndexOrThrow(_stmt, "recordingDraftId")
            val _columnIndexOfRecordingElapsedMillis: Int = getColumnIndexOrThrow(_stmt, "recordingElapsedMillis")
            val _columnIndexOfDraftUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "draftUpdatedAt")
            val _columnIndexOfLocalActivityAt: Int = getColumnIndexOrThrow(_stmt, "localActivityAt")
            val _columnIndexOfLastMessageLocalId: Int = getColumnIndexOrThrow(_stmt, "lastMessageLocalId")
            val _columnIndexOfMaxChatIdx: Int = getColumnIndexOrThrow(_stmt, "maxChatIdx")
            val _columnIndexOfReadChatIdx: Int = getColumnIndexOrThrow(_stmt, "readChatIdx")
            val _columnIndexOfOtherReadIdx: Int = getColumnIndexOrThrow(_stmt, "otherReadIdx")
            val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
            val _columnIndexOfMentionCount: Int = getColumnIndexOrThrow(_stmt, "mentionCount")
            val _columnIndexOfReactionCount: Int = getColumnIndexOrThrow(_stmt, "reactionCount")
            val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
            val _columnIndexOfMuted: Int = getColumnIndexOrThrow(_stmt, "muted")
            val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
            val _columnIndexOfArchiveKind: Int = getColumnIndexOrThrow(_stmt, "archiveKind")
            val _columnIndexOfArchiveAtChatIdx: Int = getColumnIndexOrThrow(_stmt, "archiveAtChatIdx")
            val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(_stmt, "markedUnread")
            val _columnIndexOfPinOverrideSort: Int = getColumnIndexOrThrow(_stmt, "pinOverrideSort")
            val _columnIndexOfMuteOverride: Int = getColumnIndexOrThrow(_stmt, "muteOverride")
            val _columnIndexOfRemovedThroughChatIdx: Int = getColumnIndexOrThrow(_stmt, "removedThroughChatIdx")
            val _columnIndexOfSourceRevision: Int = getColumnIndexOrThrow(_stmt, "sourceRevision")
            // Stays empty, and is returned empty, when the query yields no rows, for example when
            // no stored chat matches any id.
            val _result: MutableList<ConversationEntity> = mutableListOf()
            // step() moves to the next row and returns false after the last one, so each pass maps
            // exactly one row. Rows are added in the order the query yields them, which need not
            // match the order of chatIds.
            while (_stmt.step()) {
                val _item_1: ConversationEntity
                val _tmpChatId: Long
                // Columns the entity treats as non-null are read directly, with no isNull check.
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
                // Nullable fields check isNull before reading, so a NULL column becomes Kotlin
                // null instead of being read as a value. The same pattern repeats for every
                // nullable text and long column below.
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
                // The chat index fields are non-null Longs and are copied unchanged.
                _tmpMaxChatIdx = _stmt.getLong(_columnIndexOfMaxChatIdx)
                val _tmpReadChatIdx: Long
                _tmpReadChatIdx = _stmt.getLong(_columnIndexOfReadChatIdx)
                val _tmpOtherReadIdx: Long
                _tmpOtherReadIdx = _stmt.getLong(_columnIndexOfOtherReadIdx)
                val _tmpUnreadCount: Int
                // Counts are read through getLong and narrowed with toInt, which keeps only the
                // low 32 bits. Values within Int range, such as 0 or 42, pass through unchanged.
                _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
                val _tmpMentionCount: Int
                _tmpMentionCount = _stmt.getLong(_columnIndexOfMentionCount).toInt()
                val _tmpReactionCount: Int
                _tmpReactionCount = _stmt.getLong(_columnIndexOfReactionCount).toInt()
                val _tmpArchived: Boolean
                val _tmp: Int
                // Flags are stored as integers. After the same toInt narrowing as the counts, 0
                // reads as false and any other value, such as 1 or 2, reads as true.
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
                // Keeps three states: NULL gives null, 0 gives false and any other value gives
                // true. An unset override therefore stays distinct from an explicit false, unlike
                // the plain muted flag above.
                val _tmpMuteOverride: Boolean?
                val _tmp_4: Int?
                if (_stmt.isNull(_columnIndexOfMuteOverride)) {
                    _tmp_4 = null
                } else {
                    _tmp_4 = _stmt.getLong(_columnIndexOfMuteOverride).toInt()
                }
                // let runs only for a non-null integer, so null passes straight through to the
                // entity.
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
                // Every field is passed by name, so the mapping does not depend on the order of
                // the constructor's parameters.
                _item_1 =
                    ConversationEntity(
                        chatId = _tmpChatId,
                        title = _tmpTitle,
                        preview = _tmpPreview,
                        serverSort = _tmpServerSort,
                        lastActivityAt = _tmpLastActivityAt,
                        draftText = _tmpDraftText,
                        draftMode = _tmpDraftMode,
                        draftTargetLocalId = _tmpDraftTargetLocalId,
                        draftTargetMessageId = _tmpDraftTargetMessageId,
                        draftTargetPreview = _tmpDraftTargetPreview,
                        recordingState = _tmpRecordingState,
                        recordingDraftId = _tmpRecordingDraftId,
                        recordingElapsedMillis = _tmpRecordingElapsedMillis,
                        draftUpdatedAt = _tmpDraftUpdatedAt,
                        localActivityAt = _tmpLocalActivityAt,
                        lastMessageLocalId = _tmpLastMessageLocalId,
                        maxChatIdx = _tmpMaxChatIdx,
                        readChatIdx = _tmpReadChatIdx,
                        otherReadIdx = _tmpOtherReadIdx,
                        unreadCount = _tmpUnreadCount,
                        mentionCount = _tmpMentionCount,
                        reactionCount = _tmpReactionCount,
                        archived = _tmpArchived,
                        muted = _tmpMuted,
                        pinned = _tmpPinned,
                        archiveKind = _tmpArchiveKind,
                        archiveAtChatIdx = _tmpArchiveAtChatIdx,
                        markedUnread = _tmpMarkedUnread,
                        pinOverrideSort = _tmpPinOverrideSort,
                        muteOverride = _tmpMuteOverride,
                        removedThroughChatIdx = _tmpRemovedThroughChatIdx,
                        sourceRevision = _tmpSourceRevision,
                    )
                _result.add(_item_1)
            }
            // Returned from inside try, and the finally block still closes the statement before
            // the list reaches the caller.
            return _result
        } finally {
            // Closing releases the prepared statement whether the method returns normally or
            // throws.
            _stmt.close()
        }
    }
}
