/*
 * Returns a suspend function that runs caller-supplied SQL on a given connection and turns every
 * result row into an OutboxOperationEntity. Column positions are looked up by name once, before
 * any row is read, and are then reused for each row. The SQL must take chat id as parameter 1 and
 * thread scope as parameters 2 and 3. The statement is prepared and closed within the one call, so
 * nothing from it outlives the returned list.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

// Binds chatId and threadScope (twice) to the query and reads every row as an outbox operation.
internal fun observeCancellableMessageSends(_sql: String, chatId: Long, threadScope: String): suspend (SQLiteConnection) -> List<OutboxOperationEntity> = { _connection ->
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		// Placeholder indexes are 1-based, so the SQL must list its parameters in exactly this
		// order: chat id first, then the two thread-scope slots.
		_stmt.bindLong(1, chatId)
		_stmt.bindText(2, threadScope)
		// The same threadScope string fills both placeholders 2 and 3, so both places in the SQL
		// see an identical value.
		_stmt.bindText(3, threadScope)

		// A missing column makes getColumnIndexOrThrow throw before the first step, so renaming or
		// dropping any of these columns in the SQL fails the whole call rather than one row.
		val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
		val _columnIndexOfCmid: Int = getColumnIndexOrThrow(_stmt, "cmid")
		val _columnIndexOfMessageLocalId: Int = getColumnIndexOrThrow(_stmt, "messageLocalId")
		val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
		val _columnIndexOfOperationKind: Int = getColumnIndexOrThrow(_stmt, "operationKind")
		val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
		val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
		val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
		val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
		val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
		val _columnIndexOfFailureClass: Int = getColumnIndexOrThrow(_stmt, "failureClass")
		val _columnIndexOfFailurePolicyVersion: Int = getColumnIndexOrThrow(_stmt, "failurePolicyVersion")
		val _columnIndexOfSecurityEpoch: Int = getColumnIndexOrThrow(_stmt, "securityEpoch")
		val _columnIndexOfRouteKind: Int = getColumnIndexOrThrow(_stmt, "routeKind")
		val _columnIndexOfThreadScope: Int = getColumnIndexOrThrow(_stmt, "threadScope")
		val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "leaseOwner")
		val _columnIndexOfLeaseExpiresAt: Int = getColumnIndexOrThrow(_stmt, "leaseExpiresAt")
		val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
		val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
		// An empty result set returns an empty list, never null.
		val _result: MutableList<OutboxOperationEntity> = ArrayList()
		while (_stmt.step()) {
			val _item: OutboxOperationEntity
			val _tmpOperationId: String
			_tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
			val _tmpCmid: String
			_tmpCmid = _stmt.getText(_columnIndexOfCmid)
			val _tmpMessageLocalId: String
			_tmpMessageLocalId = _stmt.getText(_columnIndexOfMessageLocalId)
			val _tmpChatId: Long
			_tmpChatId = _stmt.getLong(_columnIndexOfChatId)
			val _tmpOperationKind: String
			_tmpOperationKind = _stmt.getText(_columnIndexOfOperationKind)
			val _tmpPayload: String
			_tmpPayload = _stmt.getText(_columnIndexOfPayload)
			val _tmpState: String
			_tmpState = _stmt.getText(_columnIndexOfState)
			val _tmpAttemptCount: Int
			// SQLite integers come back as Long, so this column is narrowed to the entity's Int
			// field with toInt(); failurePolicyVersion below is handled the same way.
			_tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
			val _tmpNextAttemptAt: Long
			_tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
			// The nullable columns (lastErrorCode, securityEpoch, leaseOwner, leaseExpiresAt) are
			// checked with isNull first, so a SQL NULL becomes Kotlin null instead of a default
			// value from the getter.
			val _tmpLastErrorCode: String?
			if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
				_tmpLastErrorCode = null
			} else {
				_tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
			}
			val _tmpFailureClass: String
			_tmpFailureClass = _stmt.getText(_columnIndexOfFailureClass)
			val _tmpFailurePolicyVersion: Int
			_tmpFailurePolicyVersion = _stmt.getLong(_columnIndexOfFailurePolicyVersion).toInt()
			val _tmpSecurityEpoch: Long?
			if (_stmt.isNull(_columnIndexOfSecurityEpoch)) {
				_tmpSecurityEpoch = null
			} else {
				_tmpSecurityEpoch = _stmt.getLong(_columnIndexOfSecurityEpoch)
			}
			val _tmpRouteKind: String
			_tmpRouteKind = _stmt.getText(_columnIndexOfRouteKind)
			val _tmpThreadScope: String
			_tmpThreadScope = _stmt.getText(_columnIndexOfThreadScope)
			val _tmpLeaseOwner: String?
			if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
				_tmpLeaseOwner = null
			} else {
				_tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
			}
			val _tmpLeaseExpiresAt: Long?
			if (_stmt.isNull(_columnIndexOfLeaseExpiresAt)) {
				_tmpLeaseExpiresAt = null
			} else {
				_tmpLeaseExpiresAt = _stmt.getLong(_columnIndexOfLeaseExpiresAt)
			}
			val _tmpCreatedAt: Long
			_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
			val _tmpUpdatedAt: Long
			_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
			// The arguments are positional and must follow the constructor's parameter order.
			// Swapping two same-typed values, such as createdAt and updatedAt, would still compile
			// but would put each value in the wrong field.
			_item = OutboxOperationEntity(_tmpOperationId,_tmpCmid,_tmpMessageLocalId,_tmpChatId,_tmpOperationKind,_tmpPayload,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastErrorCode,_tmpFailureClass,_tmpFailurePolicyVersion,_tmpSecurityEpoch,_tmpRouteKind,_tmpThreadScope,_tmpLeaseOwner,_tmpLeaseExpiresAt,_tmpCreatedAt,_tmpUpdatedAt)
			_result.add(_item)
		}
		_result
	} finally {
		// The statement is closed in finally, so it is released even when a getter or the
		// constructor throws partway through the rows.
		_stmt.close()
	}
}
