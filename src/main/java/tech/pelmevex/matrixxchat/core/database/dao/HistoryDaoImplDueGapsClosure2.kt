/*
 * Reads rows from a caller-supplied query and maps each one to a SyncGapEntity, keeping the order
 * the query returns. Five parameters are bound first: chatId, threadScope, streamKind, now and
 * limit. Column positions are then looked up by name once, outside the loop. A loop then steps
 * through the rows and builds one entity per row.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity

internal class HistoryDaoImplDueGapsClosure2(
	private val sql: String,
	private val chatId: Long,
	private val threadScope: String,
	private val streamKind: String,
	private val now: Long,
	private val limit: Int,
) : suspend (SQLiteConnection) -> List<SyncGapEntity> {
	override suspend fun invoke(_connection: SQLiteConnection): List<SyncGapEntity> {
		// The use block closes the prepared statement when the block ends, also when a bind, a
		// column lookup or a read throws.
		return _connection.prepare(sql).use { _stmt ->
			var _argIndex = 1
			_stmt.bindLong(_argIndex, chatId)
			_argIndex = 2
			_stmt.bindText(_argIndex, threadScope)
			_argIndex = 3
			_stmt.bindText(_argIndex, streamKind)
			_argIndex = 4
			_stmt.bindLong(_argIndex, now)
			_argIndex = 5
			// Integers are bound only as Long, so limit is widened: 50 becomes 50L.
			_stmt.bindLong(_argIndex, limit.toLong())
			// Columns are found by name, so the query may list them in any order. A missing column
			// throws before any row is read.
			val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
			val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
			val _columnIndexOfStreamKind: Int = getColumnIndexOrThrow(_stmt, "streamKind")
			val _columnIndexOfStartIdx: Int = getColumnIndexOrThrow(_stmt, "startIdx")
			val _columnIndexOfEndIdx: Int = getColumnIndexOrThrow(_stmt, "endIdx")
			val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
			val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
			val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
			val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
			val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
			val _result: MutableList<SyncGapEntity> = mutableListOf()
			// Each step moves to the next row. An empty result returns an empty list, not null.
			while (_stmt.step()) {
				val _item: SyncGapEntity
				val _tmpChatId: Long
				_tmpChatId = _stmt.getLong(_columnIndexOfChatId)
				val _tmpThreadScope: String
				_tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
				val _tmpStreamKind: String
				_tmpStreamKind = _stmt.getText(_columnIndexOfStreamKind)
				val _tmpStartIdx: Long
				_tmpStartIdx = _stmt.getLong(_columnIndexOfStartIdx)
				val _tmpEndIdx: Long
				_tmpEndIdx = _stmt.getLong(_columnIndexOfEndIdx)
				val _tmpStatus: String
				_tmpStatus = _stmt.getText(_columnIndexOfStatus)
				val _tmpReason: String
				_tmpReason = _stmt.getText(_columnIndexOfReason)
				val _tmpAttemptCount: Int
				// attemptCount is read as a 64-bit value and narrowed with toInt, keeping only the
				// low 32 bits.
				_tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
				val _tmpNextAttemptAt: Long
				_tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
				val _tmpLastError: String?
				if (_stmt.isNull(_columnIndexOfLastError)) {
					_tmpLastError = null
				} else {
					_tmpLastError = _stmt.getText(_columnIndexOfLastError)
				}
				// The arguments are positional, so their order must match the SyncGapEntity
				// constructor's parameter order.
				_item = SyncGapEntity(_tmpChatId,_tmpThreadScope,_tmpStreamKind,_tmpStartIdx,_tmpEndIdx,_tmpStatus,_tmpReason,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastError)
				_result.add(_item)
			}
			_result
		}
	}
}
