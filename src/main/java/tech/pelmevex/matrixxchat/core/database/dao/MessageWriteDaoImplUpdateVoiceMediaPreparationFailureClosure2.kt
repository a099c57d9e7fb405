/*
 * Runs a prepared statement with twelve bound values on the given SQLite connection and returns
 * the number of rows it changed, read after the single step. The first three values are the new
 * error code, failure class and update time. Then come operation, cmid, message and chat
 * identifiers. The last five are the expected values.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal class MessageWriteDaoImplUpdateVoiceMediaPreparationFailureClosure2(
    private val sql: String,
    private val newErrorCode: String,
    private val newFailureClass: String,
    private val updatedAt: Long,
    private val operationId: String,
    private val cmid: String,
    private val messageLocalId: String,
    private val chatId: Long,
    private val expectedAttemptCount: Int,
    private val expectedUpdatedAt: Long,
    private val expectedErrorCode: String,
    private val expectedFailureClass: String,
    private val expectedFailurePolicyVersion: Int,
) : suspend (SQLiteConnection) -> Int {
    override suspend fun invoke(connection: SQLiteConnection): Int {
        val stmt = connection.prepare(sql)
        var index = 1
        try {
            stmt.bindText(index++, newErrorCode)
            stmt.bindText(index++, newFailureClass)
            stmt.bindLong(index++, updatedAt)
            stmt.bindText(index++, operationId)
            stmt.bindText(index++, cmid)
            stmt.bindText(index++, messageLocalId)
            stmt.bindLong(index++, chatId)
            // Int parameters are widened with toLong because integer values are bound only through
            // bindLong.
            stmt.bindLong(index++, expectedAttemptCount.toLong())
            stmt.bindLong(index++, expectedUpdatedAt)
            stmt.bindText(index++, expectedErrorCode)
            stmt.bindText(index++, expectedFailureClass)
            stmt.bindLong(index++, expectedFailurePolicyVersion.toLong())
            stmt.step()
            // The count is read before the statement closes in finally; zero means the statement
            // changed no rows.
            return getTotalChangedRows(connection)
        } finally {
            stmt.close()
        }
    }
}
