/*
 * Runs one read query over a caller-supplied connection and turns its rows into a list of
 * ConversationEntity. The constructor captures the SQL text and the chat ids, and the instance is
 * itself a suspend function, so the caller invokes it with an open SQLiteConnection. Control flows
 * straight through: prepare the statement, bind each id as a positional parameter, resolve all
 * column positions by name, step through every row, then close the statement. Nothing is shared
 * between calls beyond the two constructor values, so the same instance can be invoked again and
 * prepares a fresh statement each time.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity

// Binds every chat id in order to the prepared statement and maps each row to a ConversationEntity.
internal class ConversationListDaoImplByIdsClosure2(
  private val _sql: String,
  private val chatIds: List<Long>,
) : suspend (SQLiteConnection) -> List<ConversationEntity> {
  /**
   * Rows come back in the order the SQL produces them, not in chatIds order. A duplicate id is
   * bound as one more parameter, and any effect on the rows depends on the SQL. With an empty
   * chatIds nothing is bound and the query still runs.
   */
  override suspend fun invoke(_connection: SQLiteConnection): List<ConversationEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // SQLite parameter positions start at 1, not 0. For chatIds [7, 9] the loop calls bindLong(1,
    // 7) and bindLong(2, 9) and leaves _argIndex at 3.
    var _argIndex: Int = 1
    // Everything after prepare sits inside try, so the statement is closed even when binding, a
    // column lookup or a row read throws.
    try {
      for (_item: kotlin.Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // Column positions are resolved once, before the first step, and reused for every row. A
      // name that is missing from the result set throws here, before any entity is built.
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
      // With no matching rows the loop body never runs and an empty list is returned, never null.
      val _result: MutableList<ConversationEntity> = mutableListOf()
      // step() advances to the next row and returns false once the results are exhausted, which
      // ends the loop.
      while (_stmt.step()) {
        val _item_1: ConversationEntity
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
        val _tmpTitle: String
        // Non-nullable fields are read directly. The nullable fields below check isNull first.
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
        // An isNull check comes before every nullable read because SQLite returns 0 or empty text
        // for a NULL cell. Without the check, NULL could not be told apart from a real 0 or an
        // empty string.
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
        // Counts are read as 64-bit values and narrowed with toInt, which keeps only the low 32
        // bits. For example, 4294967301 (2^32 + 5) becomes 5.
        _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
        val _tmpMentionCount: Int
        _tmpMentionCount = _stmt.getLong(_columnIndexOfMentionCount).toInt()
        val _tmpReactionCount: Int
        _tmpReactionCount = _stmt.getLong(_columnIndexOfReactionCount).toInt()
        val _tmpArchived: Boolean
        // Booleans are stored as integers, and any value that is nonzero after toInt counts as
        // true: 2 gives true and 0 gives false. Because the value is narrowed first, 4294967296
        // becomes 0 and reads as false.
        _tmpArchived = _stmt.getLong(_columnIndexOfArchived).toInt() != 0
        val _tmpMuted: Boolean
        _tmpMuted = _stmt.getLong(_columnIndexOfMuted).toInt() != 0
        val _tmpPinned: Boolean
        _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
        val _tmpArchiveKind: String
        _tmpArchiveKind = _stmt.getText(_columnIndexOfArchiveKind)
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
        // muteOverride has three states: NULL gives null, 0 gives false, and any other value gives
        // true.
        val _tmpMuteOverride: Boolean?
        if (_stmt.isNull(_columnIndexOfMuteOverride)) {
          _tmpMuteOverride = null
        } else {
          _tmpMuteOverride = _stmt.getLong(_columnIndexOfMuteOverride).toInt() != 0
        }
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
        // The arguments are positional and must follow ConversationEntity's parameter order. Many
        // neighbours share the type Long or String, so swapping two of them would still compile
        // and would silently put values in the wrong fields.
        _item_1 = ConversationEntity(_tmpChatId,_tmpTitle,_tmpPreview,_tmpServerSort,_tmpLastActivityAt,_tmpDraftText,_tmpDraftMode,_tmpDraftTargetLocalId,_tmpDraftTargetMessageId,_tmpDraftTargetPreview,_tmpRecordingState,_tmpRecordingDraftId,_tmpRecordingElapsedMillis,_tmpDraftUpdatedAt,_tmpLocalActivityAt,_tmpLastMessageLocalId,_tmpMaxChatIdx,_tmpReadChatIdx,_tmpOtherReadIdx,_tmpUnreadCount,_tmpMentionCount,_tmpReactionCount,_tmpArchived,_tmpMuted,_tmpPinned,_tmpArchiveKind,_tmpArchiveAtChatIdx,_tmpMarkedUnread,_tmpPinOverrideSort,_tmpMuteOverride,_tmpRemovedThroughChatIdx,_tmpSourceRevision)
        _result.add(_item_1)
      }
      // Returning from inside try still runs the finally block before the caller receives the
      // list.
      return _result
    } finally {
      // Only the prepared statement is released here. The connection belongs to the caller and
      // stays open.
      _stmt.close()
    }
  }
}
