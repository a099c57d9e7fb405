/*
 * Lists SyncGapEntity rows from a caller-supplied query for one chat, thread scope and stream
 * kind. chatId, threadScope and streamKind are bound to placeholders one to three. Each named
 * column is resolved once. The rows are then stepped through in query order and mapped into a new
 * mutable list.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection

import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity

internal class HistoryDaoImplGapsClosure2(
	private val sql: String,
	private val chatId: Long,
	private val threadScope: String,
	private val streamKind: String,
) : suspend (SQLiteConnection) -> List<SyncGapEntity> {
	override suspend fun invoke(_connection: SQLiteConnection): List<SyncGapEntity> {
		// The use block closes the statement once the list is built, or when any bind, lookup or
		// read throws.
		return _connection.prepare(sql).use { _stmt ->
			var _argIndex = 1
			_stmt.bindLong(_argIndex, chatId)
			_argIndex = 2
			_stmt.bindText(_argIndex, threadScope)
			_argIndex = 3
			_stmt.bindText(_argIndex, streamKind)
			// A name lookup lets the query order its columns freely. A column that is absent makes
			// the call throw before any row is read.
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
			// The loop ends when step reports no more rows. With no matches the returned list is
			// empty.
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
				// attemptCount is read as a Long and narrowed to Int, keeping only its low 32
				// bits.
				_tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
				val _tmpNextAttemptAt: Long
				_tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
				val _tmpLastError: String?
				if (_stmt.isNull(_columnIndexOfLastError)) {
					_tmpLastError = null
				} else {
					_tmpLastError = _stmt.getText(_columnIndexOfLastError)
				}
				// The values are passed by position, so they must follow the constructor's
				// parameter order.
				_item = SyncGapEntity(_tmpChatId,_tmpThreadScope,_tmpStreamKind,_tmpStartIdx,_tmpEndIdx,_tmpStatus,_tmpReason,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastError)
				_result.add(_item)
			}
			// The list holds one entity per row, in the order the query produced them.
			_result
		}
	}
}
