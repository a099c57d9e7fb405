/*
 * Reads the stored sync state for one scope key by running the supplied query with that key bound
 * to its only placeholder. The fifteen column indexes are resolved by name first, then at most one
 * row is mapped field by field into a ConversationSyncStateEntity. When no row is returned the
 * result is null. The prepared statement is closed in finally on every path, whether the method
 * returns or throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import tech.pelmevex.matrixxchat.core.database.entity.ConversationSyncStateEntity

/** Reads the stored sync state of one scope, or null when none exists. */
internal class ConversationSyncDaoImplStateClosure2(
    private val sql: String,
    private val scopeKey: String,
) : suspend (SQLiteConnection) -> ConversationSyncStateEntity? {

    override suspend fun invoke(connection: SQLiteConnection): ConversationSyncStateEntity? {
        // Preparation happens outside the try block, so if prepare throws there is no statement to
        // close.
        val _stmt = connection.prepare(sql)
        var _argIndex = 1
        try {
            // The scope key is the only value bound, and it fills placeholder 1.
            _stmt.bindText(_argIndex, scopeKey)
            // Each lookup throws when the result set lacks the named column. Because lookups run
            // before step, a query missing a column fails even when no row matches the key.
            val _columnIndexOfScopeKey = getColumnIndexOrThrow(_stmt, "scopeKey")
            val _columnIndexOfContractVersion = getColumnIndexOrThrow(_stmt, "contractVersion")
            val _columnIndexOfIncludeArchived = getColumnIndexOrThrow(_stmt, "includeArchived")
            val _columnIndexOfWorkspaceId = getColumnIndexOrThrow(_stmt, "workspaceId")
            val _columnIndexOfPhase = getColumnIndexOrThrow(_stmt, "phase")
            val _columnIndexOfSnapshotRevision = getColumnIndexOrThrow(_stmt, "snapshotRevision")
            val _columnIndexOfNextSnapshotCursor = getColumnIndexOrThrow(_stmt, "nextSnapshotCursor")
            val _columnIndexOfChangeCursor = getColumnIndexOrThrow(_stmt, "changeCursor")
            val _columnIndexOfLastAppliedSequence = getColumnIndexOrThrow(_stmt, "lastAppliedSequence")
            val _columnIndexOfLastWatermark = getColumnIndexOrThrow(_stmt, "lastWatermark")
            val _columnIndexOfLastServerTime = getColumnIndexOrThrow(_stmt, "lastServerTime")
            val _columnIndexOfLastRequestKind = getColumnIndexOrThrow(_stmt, "lastRequestKind")
            val _columnIndexOfLastRequestCursorKey = getColumnIndexOrThrow(_stmt, "lastRequestCursorKey")
            val _columnIndexOfLastResponseDigest = getColumnIndexOrThrow(_stmt, "lastResponseDigest")
            val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(_stmt, "updatedAt")
            val _result: ConversationSyncStateEntity?
            if (_stmt.step()) {
                val _tmpScopeKey: String
                _tmpScopeKey = _stmt.getText(_columnIndexOfScopeKey)
                val _tmpContractVersion: String
                _tmpContractVersion = _stmt.getText(_columnIndexOfContractVersion)
                val _tmpIncludeArchived: Boolean
                val _tmp: Int
                // The flag is stored as an integer. Any nonzero value reads as true, so 1 gives
                // true and 0 gives false.
                _tmp = _stmt.getLong(_columnIndexOfIncludeArchived).toInt()
                _tmpIncludeArchived = _tmp != 0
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
                // The sequence, watermark and server time columns have no isNull check here, so
                // each one is read directly as a non-null Long.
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
                // Named arguments tie each value to its entity property, so the order of columns
                // in the query does not affect the mapping.
                _result =
                    ConversationSyncStateEntity(
                        scopeKey = _tmpScopeKey,
                        contractVersion = _tmpContractVersion,
                        includeArchived = _tmpIncludeArchived,
                        workspaceId = _tmpWorkspaceId,
                        phase = _tmpPhase,
                        snapshotRevision = _tmpSnapshotRevision,
                        nextSnapshotCursor = _tmpNextSnapshotCursor,
                        changeCursor = _tmpChangeCursor,
                        lastAppliedSequence = _tmpLastAppliedSequence,
                        lastWatermark = _tmpLastWatermark,
                        lastServerTime = _tmpLastServerTime,
                        lastRequestKind = _tmpLastRequestKind,
                        lastRequestCursorKey = _tmpLastRequestCursorKey,
                        lastResponseDigest = _tmpLastResponseDigest,
                        updatedAt = _tmpUpdatedAt,
                    )
            } else {
                _result = null
            }
            // This return sits inside try, so the finally block still closes the statement before
            // the value reaches the caller.
            return _result
        } finally {
            // Closing happens after a normal return and also after a failure in binding, column
            // lookup, stepping or reading.
            _stmt.close()
        }
    }
}
