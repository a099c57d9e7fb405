/*
 * Runs a caller-supplied raw query on a given SQLite connection and turns each result row into a
 * ConversationEntity. The class is itself a suspending function of the connection, so whoever
 * holds the connection invokes it. It prepares the query's SQL, applies the query's bindings,
 * finds every expected column by name, then steps through the rows and builds one entity per row.
 * The statement lives only for one call and is closed on every exit path, including when a column
 * is missing or a read fails.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity

/**
 * Holds one RoomRawQuery whose SQL and binding function are used again on each call. The query's
 * result must expose every column named below, or invoke throws before it reads any row.
 */
internal class ConversationListDaoImplPagingSourceClosure1x1(
  private val converterQuery: RoomRawQuery,
) : suspend (SQLiteConnection) -> List<ConversationEntity> {
  override suspend fun invoke(connection: SQLiteConnection): List<ConversationEntity> {
    // This call owns the prepared statement and closes it in the finally block, so the statement
    // must not escape into the returned list or be kept anywhere else.
    val _stmt: SQLiteStatement = connection.prepare(converterQuery.sql)
    try {
      // Bindings are applied before the first step so that placeholder values are in place when
      // the query runs; without this the parameters would stay unbound.
      converterQuery.getBindingFunction().invoke(_stmt)
      // Indices are looked up once, by column name rather than by position, so the query may
      // return its columns in any order or include extra ones. A missing name throws, and the
      // finally block still closes the statement.
      val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
      val _columnIndexOfServerSort: Int = getColumnIndexOrThrow(_stmt, "serverSort")
      val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
      val _columnIndexOfDraftText: Int = getColumnIndexOrThrow(_stmt, "draftText")
      val _columnIndexOfDraftMode: Int = getColumnIndexOrThrow(_stmt, "draftMode")
      val _columnIndexOfDraftTargetLocalId: Int = getColumnIndexOrThrow(_stmt, "draftTargetLocalId")
      val _columnIndexOfDraftTargetMessageId: Int = getColumnIndexOrThrow(_stmt,
          "draftTargetMessageId")
      val _columnIndexOfDraftTargetPreview: Int = getColumnIndexOrThrow(_stmt, "draftTargetPreview")
      val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
      val _columnIndexOfRecordingDraftId: Int = getColumnIndexOrThrow(_stmt, "recordingDraftId")
      val _columnIndexOfRecordingElapsedMillis: Int = getColumnIndexOrThrow(_stmt,
          "recordingElapsedMillis")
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
      val _columnIndexOfRemovedThroughChatIdx: Int = getColumnIndexOrThrow(_stmt,
          "removedThroughChatIdx")
      val _columnIndexOfSourceRevision: Int = getColumnIndexOrThrow(_stmt, "sourceRevision")
      // An empty result set means the loop never runs, so the method returns an empty list, never
      // null.
      val _result: MutableList<ConversationEntity> = mutableListOf()
      // Each step moves to the next row and returns false after the last row, which ends the loop.
      while (_stmt.step()) {
        val _item: ConversationEntity
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
        val _tmpTitle: String
        // Title, preview and the other non-null text columns are read without a NULL check, so the
        // query must not return NULL for them.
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
        // Nullable columns are tested with isNull first, so a database NULL becomes a Kotlin null
        // instead of a default such as 0 or empty text.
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
        // recordingElapsedMillis is read as a plain Long with no NULL check, unlike the nullable
        // recording id just above it.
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
        // The counts are stored as 64-bit integers and narrowed to Int to match the entity's
        // fields.
        _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
        val _tmpMentionCount: Int
        _tmpMentionCount = _stmt.getLong(_columnIndexOfMentionCount).toInt()
        val _tmpReactionCount: Int
        _tmpReactionCount = _stmt.getLong(_columnIndexOfReactionCount).toInt()
        val _tmpArchived: Boolean
        // Flags are stored as integers: 0 maps to false and any other value, such as 1 or 2, maps
        // to true.
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpMuted: Boolean
        _tmpMuted = _stmt.getLong(_columnIndexOfMuted).toInt() != 0
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpArchiveKind: String
        _tmpArchiveKind = _stmt.getText(_columnIndexOfArchiveKind)
        // archiveAtChatIdx stays null when the column is NULL, so a missing index can be told
        // apart from index 0.
        val _tmpArchiveAtChatIdx: Long?
        if (_stmt.isNull(_columnIndexOfArchiveAtChatIdx)) {
          _tmpArchiveAtChatIdx = null
        } else {
          _tmpArchiveAtChatIdx = _stmt.getLong(_columnIndexOfArchiveAtChatIdx)
        }
        val _tmpMarkedUnread: Boolean
        _tmpMarkedUnread = _stmt.getLong(_columnIndexOfMarkedUnread).toInt() != 0
        val _tmpPinOverrideSort: Long?
        if (_stmt.isNull(_columnIndexOfPinOverrideSort)) {
          _tmpPinOverrideSort = null
        } else {
          _tmpPinOverrideSort = _stmt.getLong(_columnIndexOfPinOverrideSort)
        }
        // muteOverride keeps three states: NULL stays null, 0 becomes false and any non-zero value
        // becomes true. This lets null be told apart from an explicit false.
        val _tmpMuteOverride: Boolean?
        val _tmp: Int?
        if (_stmt.isNull(_columnIndexOfMuteOverride)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(_columnIndexOfMuteOverride).toInt()
        }
        _tmpMuteOverride = _tmp?.let { it != 0 }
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
        // The entity is built with named arguments, so each value goes to its matching property
        // whatever the constructor's parameter order.
        _item =
            ConversationEntity(chatId = _tmpChatId,title = _tmpTitle,preview = _tmpPreview,serverSort = _tmpServerSort,lastActivityAt = _tmpLastActivityAt,draftText = _tmpDraftText,draftMode = _tmpDraftMode,draftTargetLocalId = _tmpDraftTargetLocalId,draftTargetMessageId = _tmpDraftTargetMessageId,draftTargetPreview = _tmpDraftTargetPreview,recordingState = _tmpRecordingState,recordingDraftId = _tmpRecordingDraftId,recordingElapsedMillis = _tmpRecordingElapsedMillis,draftUpdatedAt = _tmpDraftUpdatedAt,localActivityAt = _tmpLocalActivityAt,lastMessageLocalId = _tmpLastMessageLocalId,maxChatIdx = _tmpMaxChatIdx,readChatIdx = _tmpReadChatIdx,otherReadIdx = _tmpOtherReadIdx,unreadCount = _tmpUnreadCount,mentionCount = _tmpMentionCount,reactionCount = _tmpReactionCount,archived = _tmpArchived,muted = _tmpMuted,pinned = _tmpPinned,archiveKind = _tmpArchiveKind,archiveAtChatIdx = _tmpArchiveAtChatIdx,markedUnread = _tmpMarkedUnread,pinOverrideSort = _tmpPinOverrideSort,muteOverride = _tmpMuteOverride,removedThroughChatIdx = _tmpRemovedThroughChatIdx,sourceRevision = _tmpSourceRevision)
        _result.add(_item)
      }
      // The list is returned before finally runs, so the statement is closed only after every row
      // has been read.
      return _result
    } finally {
      // Closing releases the prepared statement even when a getter or the entity constructor
      // throws; the exception still reaches the caller.
      _stmt.close()
    }
  }
}
