/*
 * Runs one prepared query on a caller-supplied SQLite connection and maps each returned row into a
 * RealtimeBackfillEntity. The query's five placeholders are filled in order with deviceId, chatId,
 * reason, now and limit. The class is a suspend function value from SQLiteConnection to a list, so
 * the caller decides which connection and transaction it runs in. Column positions are looked up
 * by name once, before any row is read, and reused for every row. The statement is closed in a
 * finally block whether mapping finishes or throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.RealtimeBackfillEntity

@Suppress("UNCHECKED_CAST", "ConvertSecondaryConstructorToPrimary", "ConvertToStringTemplate", "LocalVariableName", "LongMethod", "LongParameterList", "MemberVisibilityCanBePrivate", "RedundantContinuation", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE", "UnnecessaryOptInAnnotation", "UnnecessaryParentheses", "RedundantSuppression")
internal class RealtimeDaoImplClaimableBackfillsClosure2(
	private val _sql: String,
	private val deviceId: String,
	private val chatId: Long,
	private val reason: String,
	private val now: Long,
	private val limit: Int,
) : suspend (SQLiteConnection) -> List<RealtimeBackfillEntity> {
	/**
	 * The list keeps the row order the statement yields. When no row matches, the loop never runs
	 * and an empty list is returned, never null.
	 */
	override suspend fun invoke(connection: SQLiteConnection): List<RealtimeBackfillEntity> {
		val _result = run {
			val _stmt = connection.prepare(_sql)
				try {
					// Positions must match the placeholder order in _sql: reason goes to the third
					// placeholder and limit to the fifth, so reordering either side changes which
					// value each condition sees.
					var _argIndex = 1
					_stmt.bindText(_argIndex, deviceId)
					_argIndex = 2
					_stmt.bindLong(_argIndex, chatId)
					_argIndex = 3
					_stmt.bindText(_argIndex, reason)
					_argIndex = 4
					_stmt.bindLong(_argIndex, now)
					_argIndex = 5
					// limit is widened to Long because the binding API takes 64-bit integers, so a
					// limit of 20 binds as 20L.
					_stmt.bindLong(_argIndex, limit.toLong())
					// getColumnIndexOrThrow fails here if the result lacks a named column, so a
					// mismatch between _sql and the entity shows up before any row is read.
					val _columnIndexOfDeviceId = getColumnIndexOrThrow(_stmt, "deviceId")
					val _columnIndexOfEventId = getColumnIndexOrThrow(_stmt, "eventId")
					val _columnIndexOfChatId = getColumnIndexOrThrow(_stmt, "chatId")
					val _columnIndexOfReason = getColumnIndexOrThrow(_stmt, "reason")
					val _columnIndexOfParentScopeId = getColumnIndexOrThrow(_stmt, "parentScopeId")
					val _columnIndexOfItemScopeId = getColumnIndexOrThrow(_stmt, "itemScopeId")
					val _columnIndexOfState = getColumnIndexOrThrow(_stmt, "state")
					val _columnIndexOfAttemptCount = getColumnIndexOrThrow(_stmt, "attemptCount")
					val _columnIndexOfNextAttemptAt = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
					val _columnIndexOfLastError = getColumnIndexOrThrow(_stmt, "lastError")
					val _columnIndexOfCreatedAt = getColumnIndexOrThrow(_stmt, "createdAt")
					val _columnIndexOfUpdatedAt = getColumnIndexOrThrow(_stmt, "updatedAt")
					val _result = mutableListOf<RealtimeBackfillEntity>()
					// Each true from step makes the next row readable by the getters below. False
					// ends the loop once the rows run out.
					while (_stmt.step()) {
						val _tmpDeviceId: String
						_tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
						val _tmpEventId: Long
						_tmpEventId = _stmt.getLong(_columnIndexOfEventId)
						val _tmpChatId: Long
						_tmpChatId = _stmt.getLong(_columnIndexOfChatId)
						val _tmpReason: String
						_tmpReason = _stmt.getText(_columnIndexOfReason)
						val _tmpParentScopeId: Long
						_tmpParentScopeId = _stmt.getLong(_columnIndexOfParentScopeId)
						val _tmpItemScopeId: Long
						_tmpItemScopeId = _stmt.getLong(_columnIndexOfItemScopeId)
						val _tmpState: String
						_tmpState = _stmt.getText(_columnIndexOfState)
						val _tmpAttemptCount: Int
						// attemptCount is read as Long and narrowed with toInt, which keeps only
						// the low 32 bits of a value outside the Int range.
						_tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
						val _tmpNextAttemptAt: Long
						_tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
						// lastError is the only column checked with isNull first, so a SQL NULL
						// becomes Kotlin null. The other columns are read without a null check.
						val _tmpLastError: String?
						if (_stmt.isNull(_columnIndexOfLastError)) {
							_tmpLastError = null
						} else {
							_tmpLastError = _stmt.getText(_columnIndexOfLastError)
						}
						val _tmpCreatedAt: Long
						_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
						val _tmpUpdatedAt: Long
						_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
						val _item: RealtimeBackfillEntity
						// The arguments are positional, so their order must follow the
						// constructor's parameter order. Two adjacent Long fields swapped here
						// would still compile.
						_item = RealtimeBackfillEntity(_tmpDeviceId,_tmpEventId,_tmpChatId,_tmpReason,_tmpParentScopeId,_tmpItemScopeId,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt)
						_result.add(_item)
					}
					_result
				} finally {
					// Closing in finally releases the statement even when a bind, a missing column
					// or a row read throws.
					_stmt.close()
				}
			}
		return _result
	}
}
