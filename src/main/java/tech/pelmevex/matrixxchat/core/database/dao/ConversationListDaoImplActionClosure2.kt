/*
 * Loads at most one row from the conversation list action table. The SQL is prepared on the given
 * connection, actionKey is bound as its first parameter, column positions are looked up by name,
 * and the first result row, if any, becomes a ConversationListActionEntity. The statement is owned
 * by this call alone and is closed before it returns, whether a row was found, none matched, or
 * something threw.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import tech.pelmevex.matrixxchat.core.database.entity.ConversationListActionEntity

/** Reads the action row bound to [actionKey] with [sql], or null when there is none. */
internal class ConversationListDaoImplActionClosure2(
    private val sql: String,
    private val actionKey: String,
) : suspend (SQLiteConnection) -> ConversationListActionEntity? {
    /**
     * Only the first row from step() is read, so when the SQL matches several rows the first in
     * the query's order wins and the rest are ignored.
     */
    override suspend fun invoke(connection: SQLiteConnection): ConversationListActionEntity? {
        val _stmt: SQLiteStatement = connection.prepare(sql)
        var _argIndex: Int = 1
        try {
            // The key fills the first ? in the SQL; any other placeholder is left unbound, which
            // SQLite treats as NULL.
            _stmt.bindText(_argIndex, actionKey)
            // Indexes are resolved by name before stepping, so a SELECT whose result lacks any of
            // these twelve columns throws here before any row is read, and the column order in the
            // SQL does not matter.
            val _columnIndexOfActionKey: Int = getColumnIndexOrThrow(_stmt, "actionKey")
            val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
            val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
            val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
            val _columnIndexOfDesiredValue: Int = getColumnIndexOrThrow(_stmt, "desiredValue")
            val _columnIndexOfPreviousPinOverrideSort: Int = getColumnIndexOrThrow(_stmt,
                "previousPinOverrideSort")
            val _columnIndexOfPreviousMuteOverride: Int = getColumnIndexOrThrow(_stmt,
                "previousMuteOverride")
            val _columnIndexOfPreviousRemovedThroughChatIdx: Int = getColumnIndexOrThrow(_stmt,
                "previousRemovedThroughChatIdx")
            val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
            val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
            val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
            val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
            val _result: ConversationListActionEntity?
            if (_stmt.step()) {
                val _tmpActionKey: String
                _tmpActionKey = _stmt.getText(_columnIndexOfActionKey)
                val _tmpOperationId: String
                _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
                val _tmpChatId: Long
                _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
                val _tmpKind: String
                _tmpKind = _stmt.getText(_columnIndexOfKind)
                val _tmpDesiredValue: Long
                _tmpDesiredValue = _stmt.getLong(_columnIndexOfDesiredValue)
                val _tmpPreviousPinOverrideSort: Long?
                if (_stmt.isNull(_columnIndexOfPreviousPinOverrideSort)) {
                    _tmpPreviousPinOverrideSort = null
                } else {
                    _tmpPreviousPinOverrideSort = _stmt.getLong(_columnIndexOfPreviousPinOverrideSort)
                }
                val _tmp: Int?
                if (_stmt.isNull(_columnIndexOfPreviousMuteOverride)) {
                    _tmp = null
                } else {
                    _tmp = _stmt.getLong(_columnIndexOfPreviousMuteOverride).toInt()
                }
                val _tmpPreviousMuteOverride: Boolean?
                _tmpPreviousMuteOverride = _tmp?.let { it != 0 }
                val _tmpPreviousRemovedThroughChatIdx: Long?
                if (_stmt.isNull(_columnIndexOfPreviousRemovedThroughChatIdx)) {
                    _tmpPreviousRemovedThroughChatIdx = null
                } else {
                    _tmpPreviousRemovedThroughChatIdx =
                        _stmt.getLong(_columnIndexOfPreviousRemovedThroughChatIdx)
                }
                val _tmpState: String
                _tmpState = _stmt.getText(_columnIndexOfState)
                val _tmpAttemptCount: Int
                // attemptCount is read as a 64-bit value and narrowed with toInt, which keeps only
                // the low 32 bits.
                _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
                val _tmpCreatedAt: Long
                _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                val _tmpUpdatedAt: Long
                _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                _result =
                    ConversationListActionEntity(
                        actionKey = _tmpActionKey,
                        operationId = _tmpOperationId,
                        chatId = _tmpChatId,
                        kind = _tmpKind,
                        desiredValue = _tmpDesiredValue,
                        previousPinOverrideSort = _tmpPreviousPinOverrideSort,
                        previousMuteOverride = _tmpPreviousMuteOverride,
                        previousRemovedThroughChatIdx = _tmpPreviousRemovedThroughChatIdx,
                        state = _tmpState,
                        attemptCount = _tmpAttemptCount,
                        createdAt = _tmpCreatedAt,
                        updatedAt = _tmpUpdatedAt,
                    )
            } else {
                // No matching row gives null rather than an exception.
                _result = null
            }
            return _result
        } finally {
            // Closing in finally releases the prepared statement even when binding, a column
            // lookup or a read throws, so repeated invocations leave no statement open on the
            // connection.
            _stmt.close()
        }
    }
}
