/*
 * Reads at most one history window row for a given chat id, thread scope and stream kind, and
 * turns it into a HistoryWindowEntity, or returns null when no row matches. The three keys are
 * bound as query parameters 1 to 3. All column positions are looked up by name before any row is
 * stepped, then the first row's values are copied field by field into the entity's constructor.
 * The class is itself a suspend function of an open SQLiteConnection, so the code that runs it
 * supplies the connection. The prepared statement is closed on every path out of invoke.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.HistoryWindowEntity

/**
 * Reads the history window row for one chat, thread scope and stream kind, or null if there is none.
 */
internal class HistoryDaoImplWindowClosure2(
	private val _sql: String,
	private val chatId: Long,
	private val threadScope: String,
	private val streamKind: String,
) : suspend (SQLiteConnection) -> HistoryWindowEntity? {
	/**
	 * Each call prepares its own statement from _sql, so one instance can be invoked more than
	 * once; the SQL's placeholders 1 to 3 receive chat id, thread scope and stream kind in that
	 * order.
	 */
	override suspend fun invoke(_connection: SQLiteConnection): HistoryWindowEntity? {
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		// _argIndex holds the next parameter position and is advanced by hand between binds; it
		// starts at 1 because SQLite parameter positions are 1-based.
		var _argIndex: Int = 1
		try {
			_stmt.bindLong(_argIndex, chatId)
			_argIndex = 2
			_stmt.bindText(_argIndex, threadScope)
			_argIndex = 3
			_stmt.bindText(_argIndex, streamKind)
			// Columns are found by name, so the query may return them in any order, but all
			// nineteen names must be present or getColumnIndexOrThrow throws before any row is
			// read.
			val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
			val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
			val _columnIndexOfStreamKind: Int = getColumnIndexOrThrow(_stmt, "streamKind")
			val _columnIndexOfOldestChatIdx: Int = getColumnIndexOrThrow(_stmt, "oldestChatIdx")
			val _columnIndexOfNewestChatIdx: Int = getColumnIndexOrThrow(_stmt, "newestChatIdx")
			val _columnIndexOfLocalOlderBoundary: Int = getColumnIndexOrThrow(_stmt, "localOlderBoundary")
			val _columnIndexOfLocalNewerBoundary: Int = getColumnIndexOrThrow(_stmt, "localNewerBoundary")
			val _columnIndexOfServerOlderBoundary: Int = getColumnIndexOrThrow(_stmt, "serverOlderBoundary")
			val _columnIndexOfServerNewerBoundary: Int = getColumnIndexOrThrow(_stmt, "serverNewerBoundary")
			val _columnIndexOfSnapshotHighWatermark: Int = getColumnIndexOrThrow(_stmt, "snapshotHighWatermark")
			val _columnIndexOfSourceRevision: Int = getColumnIndexOrThrow(_stmt, "sourceRevision")
			val _columnIndexOfContractVersion: Int = getColumnIndexOrThrow(_stmt, "contractVersion")
			val _columnIndexOfOlderCursor: Int = getColumnIndexOrThrow(_stmt, "olderCursor")
			val _columnIndexOfNewerCursor: Int = getColumnIndexOrThrow(_stmt, "newerCursor")
			val _columnIndexOfLastRequestKey: Int = getColumnIndexOrThrow(_stmt, "lastRequestKey")
			val _columnIndexOfLastResponseDigest: Int = getColumnIndexOrThrow(_stmt, "lastResponseDigest")
			val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
			val _columnIndexOfLastSuccessAt: Int = getColumnIndexOrThrow(_stmt, "lastSuccessAt")
			val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
			// step() is called once, so only the first matching row is read and any further rows
			// are ignored; when there is no row the result stays null.
			val _result: HistoryWindowEntity?
			if (_stmt.step()) {
				// chatId, threadScope and streamKind are read with no isNull check, so the stored
				// row is expected to have values in these columns.
				val _tmpChatId: Long
				_tmpChatId = _stmt.getLong(_columnIndexOfChatId)
				val _tmpThreadScope: String
				_tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
				val _tmpStreamKind: String
				_tmpStreamKind = _stmt.getText(_columnIndexOfStreamKind)
				// Nullable columns check isNull first so that a SQL NULL becomes Kotlin null
				// rather than whatever getLong or getText would read from it.
				val _tmpOldestChatIdx: Long?
				if (_stmt.isNull(_columnIndexOfOldestChatIdx)) {
					_tmpOldestChatIdx = null
				} else {
					_tmpOldestChatIdx = _stmt.getLong(_columnIndexOfOldestChatIdx)
				}
				val _tmpNewestChatIdx: Long?
				if (_stmt.isNull(_columnIndexOfNewestChatIdx)) {
					_tmpNewestChatIdx = null
				} else {
					_tmpNewestChatIdx = _stmt.getLong(_columnIndexOfNewestChatIdx)
				}
				// All four boundary strings are read as non-null text, unlike the cursor, digest
				// and error fields further down.
				val _tmpLocalOlderBoundary: String
				_tmpLocalOlderBoundary = _stmt.getText(_columnIndexOfLocalOlderBoundary)
				val _tmpLocalNewerBoundary: String
				_tmpLocalNewerBoundary = _stmt.getText(_columnIndexOfLocalNewerBoundary)
				val _tmpServerOlderBoundary: String
				_tmpServerOlderBoundary = _stmt.getText(_columnIndexOfServerOlderBoundary)
				val _tmpServerNewerBoundary: String
				_tmpServerNewerBoundary = _stmt.getText(_columnIndexOfServerNewerBoundary)
				val _tmpSnapshotHighWatermark: Long?
				if (_stmt.isNull(_columnIndexOfSnapshotHighWatermark)) {
					_tmpSnapshotHighWatermark = null
				} else {
					_tmpSnapshotHighWatermark = _stmt.getLong(_columnIndexOfSnapshotHighWatermark)
				}
				val _tmpSourceRevision: String?
				if (_stmt.isNull(_columnIndexOfSourceRevision)) {
					_tmpSourceRevision = null
				} else {
					_tmpSourceRevision = _stmt.getText(_columnIndexOfSourceRevision)
				}
				// contractVersion is also read as non-null text, while sourceRevision just above
				// may be null.
				val _tmpContractVersion: String
				_tmpContractVersion = _stmt.getText(_columnIndexOfContractVersion)
				val _tmpOlderCursor: String?
				if (_stmt.isNull(_columnIndexOfOlderCursor)) {
					_tmpOlderCursor = null
				} else {
					_tmpOlderCursor = _stmt.getText(_columnIndexOfOlderCursor)
				}
				val _tmpNewerCursor: String?
				if (_stmt.isNull(_columnIndexOfNewerCursor)) {
					_tmpNewerCursor = null
				} else {
					_tmpNewerCursor = _stmt.getText(_columnIndexOfNewerCursor)
				}
				val _tmpLastRequestKey: String?
				if (_stmt.isNull(_columnIndexOfLastRequestKey)) {
					_tmpLastRequestKey = null
				} else {
					_tmpLastRequestKey = _stmt.getText(_columnIndexOfLastRequestKey)
				}
				val _tmpLastResponseDigest: String?
				if (_stmt.isNull(_columnIndexOfLastResponseDigest)) {
					_tmpLastResponseDigest = null
				} else {
					_tmpLastResponseDigest = _stmt.getText(_columnIndexOfLastResponseDigest)
				}
				val _tmpLastAttemptAt: Long?
				if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
					_tmpLastAttemptAt = null
				} else {
					_tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
				}
				val _tmpLastSuccessAt: Long?
				if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
					_tmpLastSuccessAt = null
				} else {
					_tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt)
				}
				val _tmpLastError: String?
				if (_stmt.isNull(_columnIndexOfLastError)) {
					_tmpLastError = null
				} else {
					_tmpLastError = _stmt.getText(_columnIndexOfLastError)
				}
				// Arguments are passed by position, so this order must match the
				// HistoryWindowEntity constructor; a reorder on either side would silently swap
				// same-typed fields such as the four boundary strings or the two cursors.
				_result =
						HistoryWindowEntity(_tmpChatId,_tmpThreadScope,_tmpStreamKind,_tmpOldestChatIdx,_tmpNewestChatIdx,_tmpLocalOlderBoundary,_tmpLocalNewerBoundary,_tmpServerOlderBoundary,_tmpServerNewerBoundary,_tmpSnapshotHighWatermark,_tmpSourceRevision,_tmpContractVersion,_tmpOlderCursor,_tmpNewerCursor,_tmpLastRequestKey,_tmpLastResponseDigest,_tmpLastAttemptAt,_tmpLastSuccessAt,_tmpLastError)
			} else {
				_result = null
			}
			// Returning from inside try still runs the finally block, so the statement is closed
			// when a row is found, when none is found, and when a read throws.
			return _result
		} finally {
			_stmt.close()
		}
	}
}
