/*
 * Turns the row that a query keyed on one chat id returns into a ConversationEntity, or into null
 * when there is no row. The chat id is bound as the only parameter. Every expected column is then
 * found by name, and a single step decides between building the entity and returning null.
 * Nullable columns are checked with isNull first, integer flags become Booleans, and counts are
 * narrowed to Int. The statement is prepared and closed within one call, so nothing is kept
 * between calls and each run reads the table again.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity

// Reads the single conversation row for the given chat id, or null when there is none.
internal class ConversationListDaoImplObserveConversationClosure(
  private val sql: String,
  private val chatId: Long,
) : suspend (SQLiteConnection) -> ConversationEntity? {
  override suspend fun invoke(_connection: SQLiteConnection): ConversationEntity? {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      // The chat id fills placeholder 1, the only parameter this closure binds.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      // All column positions are found by name before stepping, so a result that lacks any of
      // these names throws here even when no row matches, instead of failing later during reading.
      val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
      val _columnIndexOfServerSort: Int = getColumnIndexOrThrow(_stmt, "serverSort")
      val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(_stmt, "lastActivityAt")
      val _columnIndexOfDraftText: Int = getColumnIndexOrThrow(_stmt, "draftText")
      val _columnIndexOfDraftMode: Int = getColumnIndexOrThrow(_stmt, "draftMode")
      val _columnIndexOfDraftTargetLocalId: Int = getColumnIndexOrThrow(_stmt, "draftTargetLocalId")
      val _columnIndexOfDraftTargetMessageId: Int =
          getColumnIndexOrThrow(_stmt, "draftTargetMessageId")
      val _columnIndexOfDraftTargetPreview: Int = getColumnIndexOrThrow(_stmt, "draftTargetPreview")
      val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
      val _columnIndexOfRecordingDraftId: Int = getColumnIndexOrThrow(_stmt, "recordingDraftId")
      val _columnIndexOfRecordingElapsedMillis: Int =
          getColumnIndexOrThrow(_stmt, "recordingElapsedMillis")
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
      val _columnIndexOfRemovedThroughChatIdx: Int =
          getColumnIndexOrThrow(_stmt, "removedThroughChatIdx")
      val _columnIndexOfSourceRevision: Int = getColumnIndexOrThrow(_stmt, "sourceRevision")
      // _result is assigned exactly once in each branch below, which lets it be a val although it
      // is declared before the if.
      val _result: ConversationEntity?
      if (_stmt.step()) {
        val _tmpChatId: Long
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
        // Columns that map to nullable properties are checked with isNull before reading; columns
        // read without that check map to non-null properties.
        val _tmpDraftTargetLocalId: String?
        if (_stmt.isNull(_columnIndexOfDraftTargetLocalId)) {
          _tmpDraftTargetLocalId = null
        } else {
          _tmpDraftTargetLocalId = _stmt.getText(_columnIndexOfDraftTargetLocalId)
        }
        // getLong returns 0 for a SQL NULL, so without this check a missing target would look like
        // message id 0 instead of null.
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
        // These three index columns are read directly as Long, unlike the nullable index columns
        // further down, so they map to non-null properties.
        val _tmpMaxChatIdx: Long
        _tmpMaxChatIdx = _stmt.getLong(_columnIndexOfMaxChatIdx)
        val _tmpReadChatIdx: Long
        _tmpReadChatIdx = _stmt.getLong(_columnIndexOfReadChatIdx)
        val _tmpOtherReadIdx: Long
        _tmpOtherReadIdx = _stmt.getLong(_columnIndexOfOtherReadIdx)
        val _tmpUnreadCount: Int
        // SQLite integers are 64-bit and toInt keeps only the low 32 bits, so a stored count of
        // 4294967297 would read back as 1.
        _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
        val _tmpMentionCount: Int
        _tmpMentionCount = _stmt.getLong(_columnIndexOfMentionCount).toInt()
        val _tmpReactionCount: Int
        _tmpReactionCount = _stmt.getLong(_columnIndexOfReactionCount).toInt()
        val _tmpArchived: Boolean
        // Flags are stored as integers and any nonzero value counts as true, so a stored 2 reads
        // as true just as 1 does.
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
        // muteOverride keeps three states: null when the column is NULL, otherwise true or false
        // from the integer, so having no override stays distinct from an explicit false.
        val _tmpMuteOverride: Boolean?
        if (_stmt.isNull(_columnIndexOfMuteOverride)) {
          _tmpMuteOverride = null
        } else {
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfMuteOverride).toInt()
          _tmpMuteOverride = _tmp_4 != 0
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
        // Arguments are passed by position, so their order must follow the ConversationEntity
        // constructor's parameters; swapping two columns of the same type, such as maxChatIdx and
        // readChatIdx, would still compile and mix up the values.
        _result =
            ConversationEntity(_tmpChatId,_tmpTitle,_tmpPreview,_tmpServerSort,_tmpLastActivityAt,_tmpDraftText,_tmpDraftMode,_tmpDraftTargetLocalId,_tmpDraftTargetMessageId,_tmpDraftTargetPreview,_tmpRecordingState,_tmpRecordingDraftId,_tmpRecordingElapsedMillis,_tmpDraftUpdatedAt,_tmpLocalActivityAt,_tmpLastMessageLocalId,_tmpMaxChatIdx,_tmpReadChatIdx,_tmpOtherReadIdx,_tmpUnreadCount,_tmpMentionCount,_tmpReactionCount,_tmpArchived,_tmpMuted,_tmpPinned,_tmpArchiveKind,_tmpArchiveAtChatIdx,_tmpMarkedUnread,_tmpPinOverrideSort,_tmpMuteOverride,_tmpRemovedThroughChatIdx,_tmpSourceRevision)
      } else {
        _result = null
      }
      return _result
    } finally {
      // Closing in finally frees the prepared statement on every path, including when a missing
      // column or a failed read throws.
      _stmt.close()
    }
  }
}
