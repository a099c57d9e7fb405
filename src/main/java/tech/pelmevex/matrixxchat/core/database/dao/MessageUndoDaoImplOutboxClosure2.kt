/*
 * Maps one outbox row from a query supplied by the caller into an OutboxOperationEntity, as a
 * suspend function value run against a given SQLiteConnection. The stored SQL is prepared, the
 * operation id is bound, column positions are looked up by name, and the first result row, if any,
 * becomes the entity. The statement is closed whether a row is found, none is found, or a step
 * throws.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

/** Reads the outbox operation with the given id, or null when there is none. */
internal class MessageUndoDaoImplOutboxClosure2(
    private val sql: String,
    private val operationId: String,
) : suspend (SQLiteConnection) -> OutboxOperationEntity? {

    /**
     * The statement is stepped once, so with several matching rows only the first is read.
     */
    override suspend fun invoke(connection: SQLiteConnection): OutboxOperationEntity? {
        val statement = connection.prepare(sql)
        try {
            // SQLite parameter positions start at 1, so the operation id fills the first
            // placeholder.
            val index = 1
            statement.bindText(index, operationId)
            // Looking up positions by name lets the SELECT list columns in any order, but it must
            // return all nineteen names used here, or getColumnIndexOrThrow throws before any row
            // is read.
            val operationIdIndex = getColumnIndexOrThrow(statement, "operationId")
            val cmidIndex = getColumnIndexOrThrow(statement, "cmid")
            val messageLocalIdIndex = getColumnIndexOrThrow(statement, "messageLocalId")
            val chatIdIndex = getColumnIndexOrThrow(statement, "chatId")
            val operationKindIndex = getColumnIndexOrThrow(statement, "operationKind")
            val payloadIndex = getColumnIndexOrThrow(statement, "payload")
            val stateIndex = getColumnIndexOrThrow(statement, "state")
            val attemptCountIndex = getColumnIndexOrThrow(statement, "attemptCount")
            val nextAttemptAtIndex = getColumnIndexOrThrow(statement, "nextAttemptAt")
            val lastErrorCodeIndex = getColumnIndexOrThrow(statement, "lastErrorCode")
            val failureClassIndex = getColumnIndexOrThrow(statement, "failureClass")
            val failurePolicyVersionIndex = getColumnIndexOrThrow(statement, "failurePolicyVersion")
            val securityEpochIndex = getColumnIndexOrThrow(statement, "securityEpoch")
            val routeKindIndex = getColumnIndexOrThrow(statement, "routeKind")
            val threadScopeIndex = getColumnIndexOrThrow(statement, "threadScope")
            val leaseOwnerIndex = getColumnIndexOrThrow(statement, "leaseOwner")
            val leaseExpiresAtIndex = getColumnIndexOrThrow(statement, "leaseExpiresAt")
            val createdAtIndex = getColumnIndexOrThrow(statement, "createdAt")
            val updatedAtIndex = getColumnIndexOrThrow(statement, "updatedAt")
            // step() moves to the first row and returns false when the result is empty, which
            // gives the null result.
            return if (statement.step()) {
                // Columns that may hold NULL are checked with isNull first, so a row with no lease
                // yields null for leaseOwner and leaseExpiresAt; count columns are read as Long
                // and narrowed with toInt.
                OutboxOperationEntity(
                    operationId = statement.getText(operationIdIndex),
                    cmid = statement.getText(cmidIndex),
                    messageLocalId = statement.getText(messageLocalIdIndex),
                    chatId = statement.getLong(chatIdIndex),
                    operationKind = statement.getText(operationKindIndex),
                    payload = statement.getText(payloadIndex),
                    state = statement.getText(stateIndex),
                    attemptCount = statement.getLong(attemptCountIndex).toInt(),
                    nextAttemptAt = statement.getLong(nextAttemptAtIndex),
                    lastErrorCode = if (statement.isNull(lastErrorCodeIndex)) null else statement.getText(lastErrorCodeIndex),
                    failureClass = statement.getText(failureClassIndex),
                    failurePolicyVersion = statement.getLong(failurePolicyVersionIndex).toInt(),
                    securityEpoch = if (statement.isNull(securityEpochIndex)) null else statement.getLong(securityEpochIndex),
                    routeKind = statement.getText(routeKindIndex),
                    threadScope = statement.getText(threadScopeIndex),
                    leaseOwner = if (statement.isNull(leaseOwnerIndex)) null else statement.getText(leaseOwnerIndex),
                    leaseExpiresAt = if (statement.isNull(leaseExpiresAtIndex)) null else statement.getLong(leaseExpiresAtIndex),
                    createdAt = statement.getLong(createdAtIndex),
                    updatedAt = statement.getLong(updatedAtIndex),
                )
            } else {
                null
            }
        } finally {
            // This runs on a normal return, on the null path and when binding, lookup or reading
            // throws.
            statement.close()
        }
    }
}
