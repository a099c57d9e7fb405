/*
 * Maps one undo action row for a chat into a MessageUndoActionEntity, as a suspend function value
 * run against a given SQLiteConnection. The SQL is supplied by the caller, so which row counts as
 * first depends on the filtering and ordering it contains. The chat id is bound as the single
 * parameter, every column position is resolved by name, the statement is stepped once, and it is
 * closed on every path.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity

/** Reads the first undo action row for the given chat, or null when there is none. */
internal class MessageUndoDaoImplPendingActionSnapshotClosure2(
    private val sql: String,
    private val chatId: Long,
) : suspend (SQLiteConnection) -> MessageUndoActionEntity? {

    override suspend fun invoke(connection: SQLiteConnection): MessageUndoActionEntity? {
        // The prepared statement belongs to this call alone, and the finally block below releases
        // it.
        val statement = connection.prepare(sql)
        try {
            // Position 1 is the first placeholder, because SQLite parameter indexes are 1-based;
            // the chat id is bound as a 64-bit integer.
            statement.bindLong(1, chatId)
            // Resolving by name makes the mapping independent of column order, but all nineteen
            // columns must be in the result, or getColumnIndexOrThrow throws before any row is
            // read.
            val actionIdIndex = getColumnIndexOrThrow(statement, "actionId")
            val presentationIdIndex = getColumnIndexOrThrow(statement, "presentationId")
            val operationIdIndex = getColumnIndexOrThrow(statement, "operationId")
            val messageLocalIdIndex = getColumnIndexOrThrow(statement, "messageLocalId")
            val cmidIndex = getColumnIndexOrThrow(statement, "cmid")
            val chatIdIndex = getColumnIndexOrThrow(statement, "chatId")
            val kindIndex = getColumnIndexOrThrow(statement, "kind")
            val stateIndex = getColumnIndexOrThrow(statement, "state")
            val previousOutboxStateIndex = getColumnIndexOrThrow(statement, "previousOutboxState")
            val previousMessageDeliveryStateIndex = getColumnIndexOrThrow(statement, "previousMessageDeliveryState")
            val previousAttemptCountIndex = getColumnIndexOrThrow(statement, "previousAttemptCount")
            val previousNextAttemptAtIndex = getColumnIndexOrThrow(statement, "previousNextAttemptAt")
            val previousLastErrorCodeIndex = getColumnIndexOrThrow(statement, "previousLastErrorCode")
            val previousFailureClassIndex = getColumnIndexOrThrow(statement, "previousFailureClass")
            val previousFailurePolicyVersionIndex = getColumnIndexOrThrow(statement, "previousFailurePolicyVersion")
            val previousOutboxUpdatedAtIndex = getColumnIndexOrThrow(statement, "previousOutboxUpdatedAt")
            val expiresAtIndex = getColumnIndexOrThrow(statement, "expiresAt")
            val createdAtIndex = getColumnIndexOrThrow(statement, "createdAt")
            val updatedAtIndex = getColumnIndexOrThrow(statement, "updatedAt")
            // Only one step is taken, so rows after the first are ignored, and an empty result
            // returns null.
            return if (statement.step()) {
                // The previous* fields hold the outbox and delivery state saved alongside the
                // action, and they are copied column for column. Only presentationId and
                // previousLastErrorCode are checked for NULL; every other column is read directly.
                MessageUndoActionEntity(
                    actionId = statement.getText(actionIdIndex),
                    presentationId = if (statement.isNull(presentationIdIndex)) {
                        // A NULL presentationId becomes null rather than a number.
                        null
                    } else {
                        statement.getLong(presentationIdIndex)
                    },
                    operationId = statement.getText(operationIdIndex),
                    messageLocalId = statement.getText(messageLocalIdIndex),
                    cmid = statement.getText(cmidIndex),
                    chatId = statement.getLong(chatIdIndex),
                    kind = statement.getText(kindIndex),
                    state = statement.getText(stateIndex),
                    previousOutboxState = statement.getText(previousOutboxStateIndex),
                    previousMessageDeliveryState = statement.getText(previousMessageDeliveryStateIndex),
                    previousAttemptCount = statement.getLong(previousAttemptCountIndex).toInt(),
                    previousNextAttemptAt = statement.getLong(previousNextAttemptAtIndex),
                    previousLastErrorCode = if (statement.isNull(previousLastErrorCodeIndex)) {
                        // A NULL error code stays null instead of being read as text.
                        null
                    } else {
                        statement.getText(previousLastErrorCodeIndex)
                    },
                    previousFailureClass = statement.getText(previousFailureClassIndex),
                    previousFailurePolicyVersion =
                        statement.getLong(previousFailurePolicyVersionIndex).toInt(),
                    previousOutboxUpdatedAt = statement.getLong(previousOutboxUpdatedAtIndex),
                    expiresAt = statement.getLong(expiresAtIndex),
                    createdAt = statement.getLong(createdAtIndex),
                    updatedAt = statement.getLong(updatedAtIndex),
                )
            } else {
                null
            }
        } finally {
            // The statement is closed after a found row, after an empty result, and when an
            // exception is thrown.
            statement.close()
        }
    }
}
