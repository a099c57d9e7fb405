/*
 * Reads at most one sync-state row for a scope key and maps it to a ConversationSyncStateEntity,
 * or returns null when the query yields no row. Column positions are looked up by name before
 * stepping, so the query's column order does not matter, but all fifteen named columns must be
 * present. Nullable entity fields are guarded with isNull checks, while non-null ones are read
 * directly.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncStateEntity

@Suppress("UNCHECKED_CAST")
internal class ConversationSyncDaoImplObserveStateClosure(
  private val _sql: String,
  private val scopeKey: String,
) : suspend (SQLiteConnection) -> ConversationSyncStateEntity? {
  override suspend operator fun invoke(connection: SQLiteConnection): ConversationSyncStateEntity? {
    val _stmt: SQLiteStatement = connection.prepare(_sql)
    try {
      var _argIndex: Int
      _argIndex = 1
      _stmt.bindText(_argIndex, scopeKey)
      // getColumnIndexOrThrow throws if a named column is missing from the result set, so the
      // lookup fails before any row is read rather than reading the wrong column.
      val _columnIndexOfScopeKey: Int = getColumnIndexOrThrow(_stmt, "scopeKey")
      val _columnIndexOfContractVersion: Int = getColumnIndexOrThrow(_stmt, "contractVersion")
      val _columnIndexOfIncludeArchived: Int = getColumnIndexOrThrow(_stmt, "includeArchived")
      val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
      val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
      val _columnIndexOfSnapshotRevision: Int = getColumnIndexOrThrow(_stmt, "snapshotRevision")
      val _columnIndexOfNextSnapshotCursor: Int = getColumnIndexOrThrow(_stmt, "nextSnapshotCursor")
      val _columnIndexOfChangeCursor: Int = getColumnIndexOrThrow(_stmt, "changeCursor")
      val _columnIndexOfLastAppliedSequence: Int = getColumnIndexOrThrow(_stmt, "lastAppliedSequence")
      val _columnIndexOfLastWatermark: Int = getColumnIndexOrThrow(_stmt, "lastWatermark")
      val _columnIndexOfLastServerTime: Int = getColumnIndexOrThrow(_stmt, "lastServerTime")
      val _columnIndexOfLastRequestKind: Int = getColumnIndexOrThrow(_stmt, "lastRequestKind")
      val _columnIndexOfLastRequestCursorKey: Int = getColumnIndexOrThrow(_stmt, "lastRequestCursorKey")
      val _columnIndexOfLastResponseDigest: Int = getColumnIndexOrThrow(_stmt, "lastResponseDigest")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _result: ConversationSyncStateEntity?
      if (_stmt.step()) {
        val _tmpScopeKey: String
        _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey)
        val _tmpContractVersion: String
        _tmpContractVersion = _stmt.getText(_columnIndexOfContractVersion)
        val _tmpIncludeArchived: Boolean
        // SQLite has no boolean type, so the flag is stored as an integer; 0 reads as false and 1
        // reads as true.
        _tmpIncludeArchived = _stmt.getLong(_columnIndexOfIncludeArchived).toInt() != 0
        val _tmpWorkspaceId: Long?
        if (_stmt.isNull(_columnIndexOfWorkspaceId)) {
          _tmpWorkspaceId = null
        } else {
          _tmpWorkspaceId = _stmt.getLong(_columnIndexOfWorkspaceId)
        }
        val _tmpPhase: String
        _tmpPhase = _stmt.getText(_columnIndexOfPhase)
        val _tmpSnapshotRevision: String?
        if (_stmt.isNull(_columnIndexOfSnapshotRevision)) {
          _tmpSnapshotRevision = null
        } else {
          _tmpSnapshotRevision = _stmt.getText(_columnIndexOfSnapshotRevision)
        }
        val _tmpNextSnapshotCursor: String?
        if (_stmt.isNull(_columnIndexOfNextSnapshotCursor)) {
          _tmpNextSnapshotCursor = null
        } else {
          _tmpNextSnapshotCursor = _stmt.getText(_columnIndexOfNextSnapshotCursor)
        }
        val _tmpChangeCursor: String?
        if (_stmt.isNull(_columnIndexOfChangeCursor)) {
          _tmpChangeCursor = null
        } else {
          _tmpChangeCursor = _stmt.getText(_columnIndexOfChangeCursor)
        }
        val _tmpLastAppliedSequence: Long
        // These counters and timestamps are read without a null check, so the entity receives
        // non-nullable Long values.
        _tmpLastAppliedSequence = _stmt.getLong(_columnIndexOfLastAppliedSequence)
        val _tmpLastWatermark: Long
        _tmpLastWatermark = _stmt.getLong(_columnIndexOfLastWatermark)
        val _tmpLastServerTime: Long
        _tmpLastServerTime = _stmt.getLong(_columnIndexOfLastServerTime)
        val _tmpLastRequestKind: String?
        if (_stmt.isNull(_columnIndexOfLastRequestKind)) {
          _tmpLastRequestKind = null
        } else {
          _tmpLastRequestKind = _stmt.getText(_columnIndexOfLastRequestKind)
        }
        val _tmpLastRequestCursorKey: String?
        if (_stmt.isNull(_columnIndexOfLastRequestCursorKey)) {
          _tmpLastRequestCursorKey = null
        } else {
          _tmpLastRequestCursorKey = _stmt.getText(_columnIndexOfLastRequestCursorKey)
        }
        val _tmpLastResponseDigest: String?
        if (_stmt.isNull(_columnIndexOfLastResponseDigest)) {
          _tmpLastResponseDigest = null
        } else {
          _tmpLastResponseDigest = _stmt.getText(_columnIndexOfLastResponseDigest)
        }
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        // Arguments are passed positionally, so their order must match the entity constructor's
        // parameter order; swapping two same-typed values, such as the cursors, would compile but
        // corrupt the entity.
        _result =
            ConversationSyncStateEntity(_tmpScopeKey,_tmpContractVersion,_tmpIncludeArchived,_tmpWorkspaceId,_tmpPhase,_tmpSnapshotRevision,_tmpNextSnapshotCursor,_tmpChangeCursor,_tmpLastAppliedSequence,_tmpLastWatermark,_tmpLastServerTime,_tmpLastRequestKind,_tmpLastRequestCursorKey,_tmpLastResponseDigest,_tmpUpdatedAt)
      } else {
        // An unknown scope key yields null rather than an exception.
        _result = null
      }
      return _result
    } finally {
      // Closing in finally releases the statement on every path, including the return inside try
      // and a thrown column-lookup error.
      _stmt.close()
    }
  }
}
