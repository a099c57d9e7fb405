/*
 * Executes a caller-supplied SQL statement on an SQLiteConnection with chatId bound as its only
 * argument, and turns at most one result row into a MessageUndoActionEntity. The class is itself a
 * suspend function from connection to entity, so an instance can be passed wherever such a block
 * is expected, and the caller supplies the connection. Inside invoke the statement is prepared,
 * bound, resolved to column positions by name, stepped once and then closed.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity

/** Runs the pending-action query for [chatId] and maps the first row, if any. */
internal class MessageUndoDaoImplObservePendingActionClosure(
    private val sql: String,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> MessageUndoActionEntity? {

    /**
     * Returns null when the query yields no row; when it yields several, only the first is read
     * and the rest are never stepped.
     */
    override suspend fun invoke(connection: SQLiteConnection): MessageUndoActionEntity? {
        val stmt = connection.prepare(sql)
        var _argIndex = 1
        try {
            // The binding must come before the first step, since SQLite needs chatId in the
            // placeholder when it evaluates the query; SQLite numbers placeholders from 1.
            stmt.bindLong(_argIndex, chatId)
            // Columns are found by name rather than position, so the SQL may list them in any
            // order, but a result set missing any of these nineteen names makes the lookup throw
            // before any row is read.
            val _cursorIndexOfActionId = getColumnIndexOrThrow(stmt, "actionId")
            val _cursorIndexOfPresentationId = getColumnIndexOrThrow(stmt, "presentationId")
            val _cursorIndexOfOperationId = getColumnIndexOrThrow(stmt, "operationId")
            val _cursorIndexOfMessageLocalId = getColumnIndexOrThrow(stmt, "messageLocalId")
            val _cursorIndexOfCmid = getColumnIndexOrThrow(stmt, "cmid")
            val _cursorIndexOfChatId = getColumnIndexOrThrow(stmt, "chatId")
            val _cursorIndexOfKind = getColumnIndexOrThrow(stmt, "kind")
            val _cursorIndexOfState = getColumnIndexOrThrow(stmt, "state")
            val _cursorIndexOfPreviousOutboxState = getColumnIndexOrThrow(stmt, "previousOutboxState")
            val _cursorIndexOfPreviousMessageDeliveryState = getColumnIndexOrThrow(stmt, "previousMessageDeliveryState")
            val _cursorIndexOfPreviousAttemptCount = getColumnIndexOrThrow(stmt, "previousAttemptCount")
            val _cursorIndexOfPreviousNextAttemptAt = getColumnIndexOrThrow(stmt, "previousNextAttemptAt")
            val _cursorIndexOfPreviousLastErrorCode = getColumnIndexOrThrow(stmt, "previousLastErrorCode")
            val _cursorIndexOfPreviousFailureClass = getColumnIndexOrThrow(stmt, "previousFailureClass")
            val _cursorIndexOfPreviousFailurePolicyVersion = getColumnIndexOrThrow(stmt, "previousFailurePolicyVersion")
            val _cursorIndexOfPreviousOutboxUpdatedAt = getColumnIndexOrThrow(stmt, "previousOutboxUpdatedAt")
            val _cursorIndexOfExpiresAt = getColumnIndexOrThrow(stmt, "expiresAt")
            val _cursorIndexOfCreatedAt = getColumnIndexOrThrow(stmt, "createdAt")
            val _cursorIndexOfUpdatedAt = getColumnIndexOrThrow(stmt, "updatedAt")
            return if (stmt.step()) {
              // Only presentationId and previousLastErrorCode are checked with isNull and can
              // become null; the two Int fields keep the low 32 bits of the stored Long, so
              // 4294967297 would map to 1.
              MessageUndoActionEntity(
                actionId = stmt.getText(_cursorIndexOfActionId),
                presentationId = if (stmt.isNull(_cursorIndexOfPresentationId)) null else stmt.getLong(_cursorIndexOfPresentationId),
                operationId = stmt.getText(_cursorIndexOfOperationId),
                messageLocalId = stmt.getText(_cursorIndexOfMessageLocalId),
                cmid = stmt.getText(_cursorIndexOfCmid),
                chatId = stmt.getLong(_cursorIndexOfChatId),
                kind = stmt.getText(_cursorIndexOfKind),
                state = stmt.getText(_cursorIndexOfState),
                previousOutboxState = stmt.getText(_cursorIndexOfPreviousOutboxState),
                previousMessageDeliveryState = stmt.getText(_cursorIndexOfPreviousMessageDeliveryState),
                previousAttemptCount = stmt.getLong(_cursorIndexOfPreviousAttemptCount).toInt(),
                previousNextAttemptAt = stmt.getLong(_cursorIndexOfPreviousNextAttemptAt),
                previousLastErrorCode = if (stmt.isNull(_cursorIndexOfPreviousLastErrorCode)) null else stmt.getText(_cursorIndexOfPreviousLastErrorCode),
                previousFailureClass = stmt.getText(_cursorIndexOfPreviousFailureClass),
                previousFailurePolicyVersion = stmt.getLong(_cursorIndexOfPreviousFailurePolicyVersion).toInt(),
                previousOutboxUpdatedAt = stmt.getLong(_cursorIndexOfPreviousOutboxUpdatedAt),
                expiresAt = stmt.getLong(_cursorIndexOfExpiresAt),
                createdAt = stmt.getLong(_cursorIndexOfCreatedAt),
                updatedAt = stmt.getLong(_cursorIndexOfUpdatedAt),
              )
            } else {
              null
            }
        } finally {
            // Runs on the row, no-row and exception paths alike, so the prepared statement is
            // released even when a column lookup or the mapping throws.
            stmt.close()
        }
    }
}
