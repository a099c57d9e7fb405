/*
 * Writes every column of an existing history_windows row from a HistoryWindowEntity. createQuery
 * gives an UPDATE of all nineteen columns, matched on chatId, threadScope and streamKind. bind
 * fills indexes 1 to 19 with the new values and 20 to 22 with the key. The key values come from
 * the same entity, so the entity decides which row is rewritten.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity

public class HistoryDaoImplClosure2 internal constructor() : EntityDeleteOrUpdateAdapter<HistoryWindowEntity>() {
  /**
   * The SET list also rewrites the three key columns, but with the values used to find the row.
   * For example, an entity with chatId 5 sets chatId to 5 on the row where chatId is already 5, so
   * the key never changes.
   */
  override fun createQuery(): String =
      "UPDATE `history_windows` SET `chatId` = ?,`threadScope` = ?,`streamKind` = ?,`oldestChatIdx` = ?,`newestChatIdx` = ?,`localOlderBoundary` = ?,`localNewerBoundary` = ?,`serverOlderBoundary` = ?,`serverNewerBoundary` = ?,`snapshotHighWatermark` = ?,`sourceRevision` = ?,`contractVersion` = ?,`olderCursor` = ?,`newerCursor` = ?,`lastRequestKey` = ?,`lastResponseDigest` = ?,`lastAttemptAt` = ?,`lastSuccessAt` = ?,`lastError` = ? WHERE `chatId` = ? AND `threadScope` = ? AND `streamKind` = ?"

  /**
   * Indexes 1 to 19 repeat the insert adapter's binding exactly, including the NULL handling of
   * optional fields. A column change must be made in both adapters and in both query strings.
   */
  override fun bind(statement: SQLiteStatement, entity: HistoryWindowEntity) {
    statement.bindLong(1, entity.chatId)
    statement.bindText(2, entity.threadScope)
    statement.bindText(3, entity.streamKind)
    val _tmpOldestChatIdx: Long? = entity.oldestChatIdx
    if (_tmpOldestChatIdx == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmpOldestChatIdx)
    }
    val _tmpNewestChatIdx: Long? = entity.newestChatIdx
    if (_tmpNewestChatIdx == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpNewestChatIdx)
    }
    statement.bindText(6, entity.localOlderBoundary)
    statement.bindText(7, entity.localNewerBoundary)
    statement.bindText(8, entity.serverOlderBoundary)
    statement.bindText(9, entity.serverNewerBoundary)
    val _tmpSnapshotHighWatermark: Long? = entity.snapshotHighWatermark
    if (_tmpSnapshotHighWatermark == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpSnapshotHighWatermark)
    }
    val _tmpSourceRevision: String? = entity.sourceRevision
    if (_tmpSourceRevision == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpSourceRevision)
    }
    statement.bindText(12, entity.contractVersion)
    val _tmpOlderCursor: String? = entity.olderCursor
    if (_tmpOlderCursor == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpOlderCursor)
    }
    val _tmpNewerCursor: String? = entity.newerCursor
    if (_tmpNewerCursor == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpNewerCursor)
    }
    val _tmpLastRequestKey: String? = entity.lastRequestKey
    if (_tmpLastRequestKey == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpLastRequestKey)
    }
    val _tmpLastResponseDigest: String? = entity.lastResponseDigest
    if (_tmpLastResponseDigest == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpLastResponseDigest)
    }
    val _tmpLastAttemptAt: Long? = entity.lastAttemptAt
    if (_tmpLastAttemptAt == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmpLastAttemptAt)
    }
    val _tmpLastSuccessAt: Long? = entity.lastSuccessAt
    if (_tmpLastSuccessAt == null) {
      statement.bindNull(18)
    } else {
      statement.bindLong(18, _tmpLastSuccessAt)
    }
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpLastError)
    }
    // Indexes 20 to 22 bind the WHERE key from this entity's own fields. An entity whose key
    // matches no stored row updates nothing, and the statement does not fail. This adapter cannot
    // move a window to another chat, scope or stream kind.
    statement.bindLong(20, entity.chatId)
    statement.bindText(21, entity.threadScope)
    statement.bindText(22, entity.streamKind)
  }
}
