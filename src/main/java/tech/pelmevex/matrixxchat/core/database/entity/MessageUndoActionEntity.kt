/*
 * Room entity for one row of chat_message_undo_actions, tied to a message, operation and chat,
 * with the outbox and delivery values that were current before the action was recorded. Its kind
 * and state columns store the string constants from the companion object.
 */
package tech.pelmevex.matrixxchat.core.database.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite indices serve queries by chat ordered by createdAt, by message, and by state
 * filtered on expiresAt.
 */
@Entity(
    tableName = "chat_message_undo_actions",
    primaryKeys = ["actionId"],
    indices = [
        Index("chatId", "createdAt"),
        Index("messageLocalId"),
        Index("state", "expiresAt"),
    ],
)
data class MessageUndoActionEntity(
    val actionId: String,
    val presentationId: Long? = null,
    val operationId: String,
    val messageLocalId: String,
    val cmid: String,
    val chatId: Long,
    val kind: String = KIND_CANCEL_LOCAL_SEND,
    val state: String = STATE_PENDING,
    val previousOutboxState: String,
    val previousMessageDeliveryState: String,
    val previousAttemptCount: Int,
    val previousNextAttemptAt: Long,
    val previousLastErrorCode: String?,
    val previousFailureClass: String,
    val previousFailurePolicyVersion: Int,
    val previousOutboxUpdatedAt: Long,
    val expiresAt: Long,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * Kind and state are plain String columns, so the schema itself accepts values outside these
     * constants.
     */
    companion object {
        const val KIND_CANCEL_LOCAL_SEND: String = "CANCEL_LOCAL_SEND"

        const val STATE_PENDING: String = "PENDING"
        const val STATE_COMMITTED: String = "COMMITTED"
        const val STATE_DONE: String = "DONE"
        const val STATE_UNDONE_FEEDBACK_PENDING: String = "UNDONE_FEEDBACK_PENDING"
    }
}
