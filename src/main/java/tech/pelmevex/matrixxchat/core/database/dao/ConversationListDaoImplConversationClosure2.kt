/*
 * Reads at most one conversation row for the given chat id and maps all of its columns into a
 * ConversationEntity. The closure receives an open SQLiteConnection. It prepares the SQL, binds
 * the chat id, looks up every column index by name, and then steps once. Only the first result row
 * is read, and any later rows are ignored. The statement is closed in a finally block, so it is
 * released whether mapping succeeds, returns null or throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity

/**
 * Loads a single conversation row by chat id.
 * Returns null when no row matches.
 */
internal class ConversationListDaoImplConversationClosure2(
    private val sql: String,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> ConversationEntity? {
  /**
   * The connection is used only to prepare the statement; the caller keeps ownership of it and is
   * responsible for closing it.
   */
  override suspend fun invoke(connection: SQLiteConnection): ConversationEntity? {
    val stmt = connection.prepare(sql)
    return try {
        // SQLite parameter indexes start at 1, so the SQL must place its chat-id placeholder
        // first.
        var argIndex = 1
        stmt.bindLong(argIndex, chatId)
        // Each lookup throws if the named column is not in the result set, so the SQL must select
        // all of these columns. The lookups run before stepping, so a missing column fails even
        // when no row matches.
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(stmt, "chatId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(stmt, "title")
        val _columnIndexOfPreview: Int = getColumnIndexOrThrow(stmt, "preview")
        val _columnIndexOfServerSort: Int = getColumnIndexOrThrow(stmt, "serverSort")
        val _columnIndexOfLastActivityAt: Int = getColumnIndexOrThrow(stmt, "lastActivityAt")
        val _columnIndexOfDraftText: Int = getColumnIndexOrThrow(stmt, "draftText")
        val _columnIndexOfDraftMode: Int = getColumnIndexOrThrow(stmt, "draftMode")
        val _columnIndexOfDraftTargetLocalId: Int = getColumnIndexOrThrow(stmt, "draftTargetLocalId")
        val _columnIndexOfDraftTargetMessageId: Int = getColumnIndexOrThrow(stmt, "draftTargetMessageId")
        val _columnIndexOfDraftTargetPreview: Int = getColumnIndexOrThrow(stmt, "draftTargetPreview")
        val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(stmt, "recordingState")
        val _columnIndexOfRecordingDraftId: Int = getColumnIndexOrThrow(stmt, "recordingDraftId")
        val _columnIndexOfRecordingElapsedMillis: Int = getColumnIndexOrThrow(stmt, "recordingElapsedMillis")
        val _columnIndexOfDraftUpdatedAt: Int = getColumnIndexOrThrow(stmt, "draftUpdatedAt")
        val _columnIndexOfLocalActivityAt: Int = getColumnIndexOrThrow(stmt, "localActivityAt")
        val _columnIndexOfLastMessageLocalId: Int = getColumnIndexOrThrow(stmt, "lastMessageLocalId")
        val _columnIndexOfMaxChatIdx: Int = getColumnIndexOrThrow(stmt, "maxChatIdx")
        val _columnIndexOfReadChatIdx: Int = getColumnIndexOrThrow(stmt, "readChatIdx")
        val _columnIndexOfOtherReadIdx: Int = getColumnIndexOrThrow(stmt, "otherReadIdx")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(stmt, "unreadCount")
        val _columnIndexOfMentionCount: Int = getColumnIndexOrThrow(stmt, "mentionCount")
        val _columnIndexOfReactionCount: Int = getColumnIndexOrThrow(stmt, "reactionCount")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(stmt, "archived")
        val _columnIndexOfMuted: Int = getColumnIndexOrThrow(stmt, "muted")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(stmt, "pinned")
        val _columnIndexOfArchiveKind: Int = getColumnIndexOrThrow(stmt, "archiveKind")
        val _columnIndexOfArchiveAtChatIdx: Int = getColumnIndexOrThrow(stmt, "archiveAtChatIdx")
        val _columnIndexOfMarkedUnread: Int = getColumnIndexOrThrow(stmt, "markedUnread")
        val _columnIndexOfPinOverrideSort: Int = getColumnIndexOrThrow(stmt, "pinOverrideSort")
        val _columnIndexOfMuteOverride: Int = getColumnIndexOrThrow(stmt, "muteOverride")
        val _columnIndexOfRemovedThroughChatIdx: Int = getColumnIndexOrThrow(stmt, "removedThroughChatIdx")
        val _columnIndexOfSourceRevision: Int = getColumnIndexOrThrow(stmt, "sourceRevision")
        // step() returns true only when a row is available. When nothing matches the chat id,
        // execution goes straight to the null branch.
        if (stmt.step()) {
          val _tmp: ConversationEntity
          val _tmpChatId: Long
          _tmpChatId = stmt.getLong(_columnIndexOfChatId)
          val _tmpTitle: String
          // Text columns read without an isNull check are treated as always present; the mapping
          // relies on the schema keeping them non-null.
          _tmpTitle = stmt.getText(_columnIndexOfTitle)
          val _tmpPreview: String
          _tmpPreview = stmt.getText(_columnIndexOfPreview)
          val _tmpServerSort: Long
          _tmpServerSort = stmt.getLong(_columnIndexOfServerSort)
          val _tmpLastActivityAt: Long
          _tmpLastActivityAt = stmt.getLong(_columnIndexOfLastActivityAt)
          val _tmpDraftText: String
          _tmpDraftText = stmt.getText(_columnIndexOfDraftText)
          val _tmpDraftMode: String
          _tmpDraftMode = stmt.getText(_columnIndexOfDraftMode)
          val _tmpDraftTargetLocalId: String?
          if (stmt.isNull(_columnIndexOfDraftTargetLocalId)) {
            _tmpDraftTargetLocalId = null
          } else {
            _tmpDraftTargetLocalId = stmt.getText(_columnIndexOfDraftTargetLocalId)
          }
          val _tmpDraftTargetMessageId: Long?
          if (stmt.isNull(_columnIndexOfDraftTargetMessageId)) {
            _tmpDraftTargetMessageId = null
          } else {
            _tmpDraftTargetMessageId = stmt.getLong(_columnIndexOfDraftTargetMessageId)
          }
          val _tmpDraftTargetPreview: String?
          if (stmt.isNull(_columnIndexOfDraftTargetPreview)) {
            _tmpDraftTargetPreview = null
          } else {
            _tmpDraftTargetPreview = stmt.getText(_columnIndexOfDraftTargetPreview)
          }
          // recordingState is read as non-null text, unlike the recording draft id below it, which
          // may be absent.
          val _tmpRecordingState: String
          _tmpRecordingState = stmt.getText(_columnIndexOfRecordingState)
          val _tmpRecordingDraftId: String?
          if (stmt.isNull(_columnIndexOfRecordingDraftId)) {
            _tmpRecordingDraftId = null
          } else {
            _tmpRecordingDraftId = stmt.getText(_columnIndexOfRecordingDraftId)
          }
          val _tmpRecordingElapsedMillis: Long
          _tmpRecordingElapsedMillis = stmt.getLong(_columnIndexOfRecordingElapsedMillis)
          val _tmpDraftUpdatedAt: Long?
          if (stmt.isNull(_columnIndexOfDraftUpdatedAt)) {
            _tmpDraftUpdatedAt = null
          } else {
            _tmpDraftUpdatedAt = stmt.getLong(_columnIndexOfDraftUpdatedAt)
          }
          val _tmpLocalActivityAt: Long?
          if (stmt.isNull(_columnIndexOfLocalActivityAt)) {
            _tmpLocalActivityAt = null
          } else {
            _tmpLocalActivityAt = stmt.getLong(_columnIndexOfLocalActivityAt)
          }
          val _tmpLastMessageLocalId: String?
          if (stmt.isNull(_columnIndexOfLastMessageLocalId)) {
            _tmpLastMessageLocalId = null
          } else {
            _tmpLastMessageLocalId = stmt.getText(_columnIndexOfLastMessageLocalId)
          }
          val _tmpMaxChatIdx: Long
          _tmpMaxChatIdx = stmt.getLong(_columnIndexOfMaxChatIdx)
          val _tmpReadChatIdx: Long
          _tmpReadChatIdx = stmt.getLong(_columnIndexOfReadChatIdx)
          val _tmpOtherReadIdx: Long
          _tmpOtherReadIdx = stmt.getLong(_columnIndexOfOtherReadIdx)
          val _tmpUnreadCount: Int
          // Counts are stored as 64-bit integers and narrowed with toInt(). A stored value above
          // Int.MAX_VALUE wraps; for example, 2147483648 becomes -2147483648.
          _tmpUnreadCount = stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpMentionCount: Int
          _tmpMentionCount = stmt.getLong(_columnIndexOfMentionCount).toInt()
          val _tmpReactionCount: Int
          _tmpReactionCount = stmt.getLong(_columnIndexOfReactionCount).toInt()
          val _tmpArchived: Boolean
          val _tmp_1: Int
          // Booleans are stored as integers. After toInt(), 0 maps to false and any other value
          // maps to true, so 1 and 2 both read as true.
          _tmp_1 = stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_1 != 0
          val _tmpMuted: Boolean
          val _tmp_2: Int
          _tmp_2 = stmt.getLong(_columnIndexOfMuted).toInt()
          _tmpMuted = _tmp_2 != 0
          val _tmpPinned: Boolean
          val _tmp_3: Int
          _tmp_3 = stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_3 != 0
          val _tmpArchiveKind: String
          _tmpArchiveKind = stmt.getText(_columnIndexOfArchiveKind)
          // The archive position is optional and is kept null when unset, separate from
          // archiveKind, which is always read as text.
          val _tmpArchiveAtChatIdx: Long?
          if (stmt.isNull(_columnIndexOfArchiveAtChatIdx)) {
            _tmpArchiveAtChatIdx = null
          } else {
            _tmpArchiveAtChatIdx = stmt.getLong(_columnIndexOfArchiveAtChatIdx)
          }
          val _tmpMarkedUnread: Boolean
          val _tmp_4: Int
          _tmp_4 = stmt.getLong(_columnIndexOfMarkedUnread).toInt()
          _tmpMarkedUnread = _tmp_4 != 0
          val _tmpPinOverrideSort: Long?
          if (stmt.isNull(_columnIndexOfPinOverrideSort)) {
            _tmpPinOverrideSort = null
          } else {
            _tmpPinOverrideSort = stmt.getLong(_columnIndexOfPinOverrideSort)
          }
          // muteOverride has three states. NULL maps to null, 0 maps to false, and any non-zero
          // value maps to true, so "no override" stays distinct from an explicit false.
          val _tmpMuteOverride: Boolean?
          val _tmp_5: Int?
          if (stmt.isNull(_columnIndexOfMuteOverride)) {
            _tmp_5 = null
          } else {
            _tmp_5 = stmt.getLong(_columnIndexOfMuteOverride).toInt()
          }
          // let runs only when _tmp_5 is non-null, so a NULL column passes through as null rather
          // than becoming false.
          _tmpMuteOverride = _tmp_5?.let { it != 0 }
          val _tmpRemovedThroughChatIdx: Long?
          if (stmt.isNull(_columnIndexOfRemovedThroughChatIdx)) {
            _tmpRemovedThroughChatIdx = null
          } else {
            _tmpRemovedThroughChatIdx = stmt.getLong(_columnIndexOfRemovedThroughChatIdx)
          }
          val _tmpSourceRevision: String?
          if (stmt.isNull(_columnIndexOfSourceRevision)) {
            _tmpSourceRevision = null
          } else {
            _tmpSourceRevision = stmt.getText(_columnIndexOfSourceRevision)
          }
          // The arguments are positional and must follow ConversationEntity's parameter order
          // exactly. Adding a column therefore needs a new index lookup, a read and an argument in
          // the matching position.
          _tmp = ConversationEntity(_tmpChatId,_tmpTitle,_tmpPreview,_tmpServerSort,_tmpLastActivityAt,_tmpDraftText,_tmpDraftMode,_tmpDraftTargetLocalId,_tmpDraftTargetMessageId,_tmpDraftTargetPreview,_tmpRecordingState,_tmpRecordingDraftId,_tmpRecordingElapsedMillis,_tmpDraftUpdatedAt,_tmpLocalActivityAt,_tmpLastMessageLocalId,_tmpMaxChatIdx,_tmpReadChatIdx,_tmpOtherReadIdx,_tmpUnreadCount,_tmpMentionCount,_tmpReactionCount,_tmpArchived,_tmpMuted,_tmpPinned,_tmpArchiveKind,_tmpArchiveAtChatIdx,_tmpMarkedUnread,_tmpPinOverrideSort,_tmpMuteOverride,_tmpRemovedThroughChatIdx,_tmpSourceRevision)
          _tmp
        } else {
          // This null result is how callers learn that no conversation exists for chatId.
          null
        }
      } finally {
        // Closing here releases the statement on every path, including when a column lookup or
        // read throws.
        stmt.close()
      }
  }
}
