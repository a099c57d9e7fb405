/*
 * Turns one HistoryWindowEntity into the nineteen arguments of an INSERT into history_windows.
 * createQuery gives the statement text, and bind fills a prepared statement from one entity. The
 * adapter base class pairs the two, so the column order in the text and the bind indexes must
 * match exactly. Nullable fields are checked and bound as SQL NULL when absent. Non-null fields
 * are bound directly.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity

public class HistoryDaoImplClosure internal constructor() : EntityInsertAdapter<HistoryWindowEntity>() {
  /**
   * Placeholders are positional, so column N in this list gets the value bound at index N. Adding
   * or reordering a column needs the same change in bind, or values land in the wrong columns.
   */
  override fun createQuery(): String =
      "INSERT INTO `history_windows` (`chatId`,`threadScope`,`streamKind`,`oldestChatIdx`,`newestChatIdx`,`localOlderBoundary`,`localNewerBoundary`,`serverOlderBoundary`,`serverNewerBoundary`,`snapshotHighWatermark`,`sourceRevision`,`contractVersion`,`olderCursor`,`newerCursor`,`lastRequestKey`,`lastResponseDigest`,`lastAttemptAt`,`lastSuccessAt`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indexes 1 to 3 carry chatId, threadScope and streamKind. These are the same three fields that
   * HistoryDaoImplClosure2 uses in its WHERE clause to find this row again.
   */
  override fun bind(statement: SQLiteStatement, entity: HistoryWindowEntity) {
    statement.bindLong(1, entity.chatId)
    statement.bindText(2, entity.threadScope)
    statement.bindText(3, entity.streamKind)
    // Each nullable field is read once into a local, so the null check and the bind see the same
    // value. A null becomes NULL in the column, never a default such as 0.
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
    // The four boundary fields are bound as text with no null branch, because the entity types
    // them as non-null strings.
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
    // contractVersion is non-null text. Index 12 falls between the nullable sourceRevision and
    // olderCursor, so keep it in this position.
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
  }
}
