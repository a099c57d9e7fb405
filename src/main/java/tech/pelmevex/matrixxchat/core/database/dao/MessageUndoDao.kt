/*
 * Manages a short undo window for cancelling a locally queued text send in a Room database.
 * cancelLocalSend snapshots a cancellable outbox operation and its optimistic message into an undo
 * action row, then marks both CANCELLED. undoLocalSend restores them from that snapshot while the
 * window is open and records feedback under a presentation id, which acknowledgeUndoFeedback later
 * completes. Pending actions past their deadline move to COMMITTED, either through
 * expireLocalSendAction or lazily on the next cancellation in the chat. In cancel and undo, each
 * write is a conditional update whose row count is checked, so a concurrent change throws inside
 * the transaction and rolls it back; both end by rebuilding the conversation preview.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity
import tech.pelmevex.matrixxchat.core.model.MessageLocalSendUndoPolicy

@Dao
abstract class MessageUndoDao {
    /**
     * Emits a list of at most one operation: the most recently updated standard send in this chat
     * and thread whose state is one of the four cancellable ones and equals its message's
     * deliveryState, so a message shown in a different state offers no cancel. threadScope
     * defaults to the empty string.
     */
    @Query(
        """
        SELECT operations.*
        FROM outbox_operations AS operations
        JOIN messages ON messages.localId = operations.messageLocalId
        WHERE operations.chatId = :chatId
          AND operations.threadScope = :threadScope
          AND operations.operationKind = 'SEND_MESSAGE'
          AND operations.routeKind = 'STANDARD'
          AND operations.state IN ('QUEUED', 'PENDING_GATE', 'RETRY_WAIT', 'FAILED')
          AND messages.deliveryState = operations.state
        ORDER BY operations.updatedAt DESC, operations.createdAt DESC
        LIMIT 1
        """,
    )
    abstract fun observeCancellableMessageSends(
        chatId: Long,
        threadScope: String = "",
    ): Flow<List<OutboxOperationEntity>>

    @Query(
        """
        SELECT * FROM message_undo_actions
        WHERE actionId = :actionId AND kind = 'CANCEL_LOCAL_SEND'
        """,
    )
    /**
     * Returns the action only if its kind is CANCEL_LOCAL_SEND; any other kind reads as null.
     */
    protected abstract suspend fun action(actionId: String): MessageUndoActionEntity?

    @Query(
        """
        SELECT * FROM message_undo_actions
        WHERE chatId = :chatId
          AND kind = 'CANCEL_LOCAL_SEND'
          AND state = 'PENDING'
          AND presentationId IS NULL
        ORDER BY createdAt DESC, actionId DESC
        """,
    )
    /**
     * All pending, unpresented actions in the chat, newest first; cancelLocalSend walks every one
     * of them, while the two LIMIT 1 variants below expose only the newest.
     */
    protected abstract suspend fun pendingActions(
        chatId: Long,
    ): List<MessageUndoActionEntity>

    @Query(
        """
        SELECT * FROM message_undo_actions
        WHERE chatId = :chatId
          AND kind = 'CANCEL_LOCAL_SEND'
          AND state = 'PENDING'
          AND presentationId IS NULL
        ORDER BY createdAt DESC, actionId DESC
        LIMIT 1
        """,
    )
    /**
     * Flow of the action the UI should offer undo for, or null when none is pending. Expiry is not
     * checked here, so a pending row past expiresAt still appears until something commits it.
     */
    abstract fun observePendingAction(
        chatId: Long,
    ): Flow<MessageUndoActionEntity?>

    @Query(
        """
        SELECT * FROM message_undo_actions
        WHERE chatId = :chatId
          AND kind = 'CANCEL_LOCAL_SEND'
          AND state = 'PENDING'
          AND presentationId IS NULL
        ORDER BY createdAt DESC, actionId DESC
        LIMIT 1
        """,
    )
    /**
     * One-shot read of the same row that observePendingAction emits.
     */
    abstract suspend fun pendingActionSnapshot(
        chatId: Long,
    ): MessageUndoActionEntity?

    @Query(
        """
        SELECT * FROM message_undo_actions
        WHERE kind = 'CANCEL_LOCAL_SEND'
          AND state = 'UNDONE'
          AND feedbackState = 'UNDONE_FEEDBACK_PENDING'
          AND chatId = :chatId
        ORDER BY updatedAt DESC, actionId DESC
        LIMIT 1
        """,
    )
    /**
     * Emits the newest undone action whose feedback has not been acknowledged;
     * acknowledgeUndoFeedback clears it by moving feedbackState to FEEDBACK_COMPLETE.
     */
    abstract fun observePendingFeedback(
        chatId: Long,
    ): Flow<MessageUndoActionEntity?>

    @Query("SELECT * FROM outbox_operations WHERE operationId = :operationId")
    protected abstract suspend fun outbox(operationId: String): OutboxOperationEntity?

    @Query(
        """
        SELECT * FROM outbox_operations
        WHERE chatId = :chatId
          AND messageLocalId = :messageLocalId
          AND operationKind = 'SEND_MESSAGE'
          AND routeKind = 'STANDARD'
          AND state IN ('QUEUED', 'PENDING_GATE', 'RETRY_WAIT', 'FAILED')
        ORDER BY updatedAt DESC, createdAt DESC
        LIMIT 2
        """,
    )
    /**
     * LIMIT 2 is enough for cancelLocalSend to detect an ambiguous match without loading every
     * row: one row means a unique target, two means a duplicate.
     */
    protected abstract suspend fun cancellableMessageSendCandidates(
        chatId: Long,
        messageLocalId: String,
    ): List<OutboxOperationEntity>

    @Query("SELECT * FROM messages WHERE localId = :localId")
    protected abstract suspend fun message(localId: String): MessageEntity?

    @Query(
        """
        SELECT * FROM messages
        WHERE chatId = :chatId
          AND deliveryState != 'CANCELLED'
        ORDER BY createdAt DESC, localId DESC
        LIMIT 1
        """,
    )
    /**
     * Newest non-cancelled message in the chat, ties broken by localId; used to rebuild the
     * conversation preview after a send disappears or returns.
     */
    protected abstract suspend fun latestVisibleMessage(
        chatId: Long,
    ): MessageEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    protected abstract suspend fun insertAction(action: MessageUndoActionEntity)

    /**
     * Compare-and-set: the row is cancelled only if every field captured in the undo snapshot is
     * unchanged, so a send retried or rescheduled since the read updates 0 rows. IS is used for
     * the nullable columns so a captured NULL matches a stored NULL, which = would not. updatedAt
     * and completedAt both receive the cancel time, which restoreOutbox later matches.
     */
    @Query(
        """
        UPDATE outbox_operations
        SET state = 'CANCELLED',
            nextAttemptAt = 0,
            lastErrorCode = NULL,
            failureClass = NULL,
            failurePolicyVersion = 0,
            updatedAt = :cancelledAt,
            completedAt = :cancelledAt
        WHERE operationId = :operationId
          AND cmid = :cmid
          AND messageLocalId = :messageLocalId
          AND chatId = :chatId
          AND state = :expectedState
          AND attemptCount = :expectedAttemptCount
          AND nextAttemptAt = :expectedNextAttemptAt
          AND lastErrorCode IS :expectedLastErrorCode
          AND failureClass IS :expectedFailureClass
          AND failurePolicyVersion = :expectedFailurePolicyVersion
          AND updatedAt = :expectedUpdatedAt
        """,
    )
    protected abstract suspend fun cancelOutbox(
        operationId: String,
        cmid: String,
        messageLocalId: String,
        chatId: Long,
        expectedState: String,
        expectedAttemptCount: Int,
        expectedNextAttemptAt: Long,
        expectedLastErrorCode: String?,
        expectedFailureClass: String,
        expectedFailurePolicyVersion: Int,
        expectedUpdatedAt: Long,
        cancelledAt: Long,
    ): Int

    /**
     * Cancels only an outgoing, unrecalled text message with no server messageId that is still in
     * the state read earlier; returns the affected row count.
     */
    @Query(
        """
        UPDATE messages
        SET deliveryState = 'CANCELLED'
        WHERE localId = :messageLocalId
          AND cmid = :cmid
          AND chatId = :chatId
          AND deliveryState = :expectedState
          AND isOutgoing = 1
          AND type = 'text'
          AND recalled = 0
          AND messageId IS NULL
        """,
    )
    protected abstract suspend fun cancelMessage(
        messageLocalId: String,
        cmid: String,
        chatId: Long,
        expectedState: String,
    ): Int

    /**
     * Reverses cancelOutbox only while the row is still that same cancellation: completedAt must
     * equal the value passed as cancelledAt. The subqueries also require a standard SEND_MESSAGE
     * whose payload and thread scope still equal the message's text and thread scope. completedAt
     * is cleared so the operation reads as unfinished again.
     */
    @Query(
        """
        UPDATE outbox_operations
        SET state = :restoredState,
            nextAttemptAt = :restoredNextAttemptAt,
            lastErrorCode = :restoredLastErrorCode,
            failureClass = :restoredFailureClass,
            failurePolicyVersion = :restoredFailurePolicyVersion,
            updatedAt = :restoredAt,
            completedAt = NULL
        WHERE operationId = :operationId
          AND cmid = :cmid
          AND messageLocalId = :messageLocalId
          AND chatId = :chatId
          AND state = 'CANCELLED'
          AND attemptCount = :expectedAttemptCount
          AND completedAt = :cancelledAt
          AND (SELECT operationKind FROM outbox_operations WHERE operationId = :operationId) = 'SEND_MESSAGE'
          AND (SELECT routeKind FROM outbox_operations WHERE operationId = :operationId) = 'STANDARD'
          AND (SELECT payload FROM outbox_operations WHERE operationId = :operationId) = (
              SELECT text FROM messages WHERE localId = :messageLocalId
          )
          AND (SELECT threadScope FROM outbox_operations WHERE operationId = :operationId)
              = (SELECT threadScope FROM messages WHERE localId = :messageLocalId)
        """,
    )
    protected abstract suspend fun restoreOutbox(
        operationId: String,
        cmid: String,
        messageLocalId: String,
        chatId: Long,
        restoredState: String,
        expectedAttemptCount: Int,
        restoredNextAttemptAt: Long,
        restoredLastErrorCode: String?,
        restoredFailureClass: String,
        restoredFailurePolicyVersion: Int,
        cancelledAt: Long,
        restoredAt: Long,
    ): Int

    /**
     * Mirror of cancelMessage: moves a still-cancelled, unsent outgoing text message back to its
     * captured delivery state.
     */
    @Query(
        """
        UPDATE messages
        SET deliveryState = :restoredState
        WHERE localId = :messageLocalId
          AND cmid = :cmid
          AND chatId = :chatId
          AND deliveryState = 'CANCELLED'
          AND isOutgoing = 1
          AND type = 'text'
          AND recalled = 0
          AND messageId IS NULL
        """,
    )
    protected abstract suspend fun restoreMessage(
        messageLocalId: String,
        cmid: String,
        chatId: Long,
        restoredState: String,
    ): Int

    /**
     * Returns 0 when no conversation row exists for the chat, which refreshConversationProjection
     * treats as an error.
     */
    @Query(
        """
        UPDATE conversations
        SET preview = :preview,
            localActivityAt = :localActivityAt,
            lastMessageLocalId = :lastMessageLocalId
        WHERE chatId = :chatId
        """,
    )
    protected abstract suspend fun updateConversationProjection(
        chatId: Long,
        preview: String,
        localActivityAt: Long?,
        lastMessageLocalId: String?,
    ): Int

    /**
     * Guarded state change; returns 0 if the action has left expectedState, letting callers detect
     * a concurrent transition.
     */
    @Query(
        """
        UPDATE message_undo_actions
        SET state = :nextState, updatedAt = :updatedAt
        WHERE actionId = :actionId AND state = :expectedState
        """,
    )
    protected abstract suspend fun transitionPendingAction(
        actionId: String,
        expectedState: String,
        nextState: String,
        updatedAt: Long,
    ): Int

    /**
     * Marks the action undone and binds it to a presentation id only while it is pending,
     * unpresented and before its deadline; once presentationId is set, the pending queries above
     * stop returning the row.
     */
    @Query(
        """
        UPDATE message_undo_actions
        SET state = 'UNDONE',
            presentationId = :presentationId,
            feedbackState = 'UNDONE_FEEDBACK_PENDING',
            updatedAt = :updatedAt
        WHERE actionId = :actionId
          AND state = 'PENDING'
          AND presentationId IS NULL
          AND expiresAt > :updatedAt
        """,
    )
    protected abstract suspend fun recordUndoFeedback(
        actionId: String,
        presentationId: Long,
        updatedAt: Long,
    ): Int

    /**
     * Completes feedback only for the presentation that recorded it, so an acknowledgement
     * carrying another presentation id changes nothing.
     */
    @Query(
        """
        UPDATE message_undo_actions
        SET feedbackState = 'FEEDBACK_COMPLETE', updatedAt = :updatedAt
        WHERE actionId = :actionId
          AND state = 'UNDONE'
          AND feedbackState = 'UNDONE_FEEDBACK_PENDING'
          AND presentationId = :presentationId
        """,
    )
    protected abstract suspend fun completeUndoFeedback(
        actionId: String,
        presentationId: Long,
        updatedAt: Long,
    ): Int

    /**
     * Returns null when another undo window in the chat is still open or no single cancellable
     * send exists for the message; otherwise returns the inserted undo action. Any failed check
     * throws, and as a Room transaction the insert and earlier updates are rolled back.
     */
    @Transaction
    open suspend fun cancelLocalSend(
        chatId: Long,
        messageLocalId: String,
        actionId: String,
        now: Long,
    ): MessageUndoActionEntity? {
        require(chatId > 0L && messageLocalId.isNotBlank()) {
            "Local send cancellation target is invalid"
        }
        require(actionId.isNotBlank() && now > 0L) {
            "Local send cancellation identity is invalid"
        }

        // A still-open undo window blocks a new cancellation; stale ones are committed first.
        pendingActions(chatId).forEach { action ->
            if (now >= action.createdAt && now < action.expiresAt) {
                // Returning normally keeps the commits already made for stale actions visited
                // earlier in the loop.
                return null
            }
            // An action reaching this point is either past expiresAt or created after now, for
            // example with a clock moved backwards; both cases are committed rather than blocking.
            val expired = transitionPendingAction(
                actionId = action.actionId,
                expectedState = "PENDING",
                nextState = "COMMITTED",
                updatedAt = now,
            )
            // The row was read as PENDING within this transaction, so anything but one updated row
            // means it changed underneath.
            check(expired == 1) {
                "Expired local send action changed inside its transaction"
            }
        }

        val candidates = cancellableMessageSendCandidates(chatId, messageLocalId)
        check(candidates.size <= 1) {
            "A local message matched multiple cancellable Outbox operations"
        }
        // No candidate means the send already left a cancellable state or is not in this chat; the
        // caller gets null, not an error.
        val candidate = candidates.singleOrNull() ?: return null
        val targetMessage = requireNotNull(message(candidate.messageLocalId)) {
            "Cancellable Outbox operation lost its optimistic message"
        }
        // The message must still mirror the operation exactly; deliveryState equal to the outbox
        // state is the same pairing observeCancellableMessageSends requires.
        check(
            targetMessage.cmid == candidate.cmid &&
                targetMessage.chatId == candidate.chatId &&
                targetMessage.deliveryState == candidate.state &&
                targetMessage.text == candidate.payload &&
                targetMessage.threadScope == candidate.threadScope,
        ) {
            "Local send cancellation identity changed inside its transaction"
        }

        // Snapshot of every outbox field cancelOutbox overwrites, plus the message state, so
        // undoLocalSend can restore them verbatim.
        val recovery = MessageUndoActionEntity(
            actionId = actionId,
            operationId = candidate.operationId,
            messageLocalId = candidate.messageLocalId,
            cmid = candidate.cmid,
            chatId = candidate.chatId,
            previousOutboxState = candidate.state,
            previousMessageDeliveryState = targetMessage.deliveryState,
            previousAttemptCount = candidate.attemptCount,
            previousNextAttemptAt = candidate.nextAttemptAt,
            previousLastErrorCode = candidate.lastErrorCode,
            previousFailureClass = candidate.failureClass,
            previousFailurePolicyVersion = candidate.failurePolicyVersion,
            previousOutboxUpdatedAt = candidate.updatedAt,
            expiresAt = saturatedAdd(now, MessageLocalSendUndoPolicy.UNDO_WINDOW_MILLIS),
            createdAt = now,
            updatedAt = now,
        )
        // saturatedAdd clamps at Long.MAX_VALUE, so near that limit expiresAt can equal createdAt;
        // for example now = Long.MAX_VALUE gives expiresAt = Long.MAX_VALUE and this check throws.
        check(recovery.expiresAt > recovery.createdAt) {
            "Local send undo deadline overflowed"
        }
        // ABORT makes a reused actionId throw, rolling back the whole cancellation including any
        // stale commits above.
        insertAction(recovery)
        // The candidate row supplies every expected value; a zero count means the operation
        // changed after it was read.
        val operationUpdated = cancelOutbox(
            operationId = candidate.operationId,
            cmid = candidate.cmid,
            messageLocalId = candidate.messageLocalId,
            chatId = candidate.chatId,
            expectedState = candidate.state,
            expectedAttemptCount = candidate.attemptCount,
            expectedNextAttemptAt = candidate.nextAttemptAt,
            expectedLastErrorCode = candidate.lastErrorCode,
            expectedFailureClass = candidate.failureClass,
            expectedFailurePolicyVersion = candidate.failurePolicyVersion,
            expectedUpdatedAt = candidate.updatedAt,
            cancelledAt = now,
        )
        check(operationUpdated == 1) {
            "Expected exactly one Outbox operation to cancel"
        }
        val messageUpdated = cancelMessage(
            messageLocalId = candidate.messageLocalId,
            cmid = candidate.cmid,
            chatId = candidate.chatId,
            expectedState = targetMessage.deliveryState,
        )
        check(messageUpdated == 1) {
            "Expected exactly one optimistic message to cancel"
        }
        // The cancelled message is now excluded by latestVisibleMessage, so the preview falls back
        // to the previous visible message.
        refreshConversationProjection(chatId)
        return recovery
    }

    /**
     * Returns null if the action is unknown, already undone or presented; an out-of-window pending
     * action is committed and also yields null, so its window cannot reopen. On success it
     * restores operation and message, records feedback under presentationId and refreshes the
     * preview.
     */
    @Transaction
    open suspend fun undoLocalSend(
        actionId: String,
        presentationId: Long,
        now: Long,
    ): MessageUndoActionEntity? {
        require(
            actionId.isNotBlank() &&
                presentationId > 0L &&
                now > 0L,
        ) {
            "Local send undo identity is invalid"
        }
        val action = action(actionId)?.takeIf {
            it.state == "PENDING" &&
                it.presentationId == null
        } ?: return null
        // The window is half-open: with createdAt = 1000 and expiresAt = 6000, now from 1000
        // through 5999 is accepted and 6000 already counts as expired.
        if (now < action.createdAt || now >= action.expiresAt) {
            val expired = transitionPendingAction(
                actionId = actionId,
                expectedState = "PENDING",
                nextState = "COMMITTED",
                updatedAt = now,
            )
            check(expired == 1) {
                "Expired local send action changed inside its transaction"
            }
            return null
        }

        val cancelled = requireNotNull(outbox(action.operationId)) {
            "Undo action lost its Outbox operation"
        }
        val cancelledMessage = requireNotNull(message(action.messageLocalId)) {
            "Undo action lost its optimistic message"
        }
        // Reasserts that the action still owns a cancelled, never-sent outgoing text message whose
        // operation mirrors it; null chatIdx and serverTime mean the server has not indexed it. A
        // failure throws and rolls back.
        check(
            action.kind == "CANCEL_LOCAL_SEND" &&
                MessageLocalSendUndoPolicy.isCancellable(action.previousOutboxState) &&
                action.previousMessageDeliveryState == action.previousOutboxState &&
                cancelled.state == "CANCELLED" &&
                cancelled.operationKind == "SEND_MESSAGE" &&
                cancelled.routeKind == "STANDARD" &&
                cancelled.cmid == action.cmid &&
                cancelled.messageLocalId == action.messageLocalId &&
                cancelled.chatId == action.chatId &&
                cancelled.payload == cancelledMessage.text &&
                cancelled.threadScope == cancelledMessage.threadScope &&
                cancelledMessage.deliveryState == "CANCELLED" &&
                cancelledMessage.cmid == action.cmid &&
                cancelledMessage.chatId == action.chatId &&
                cancelledMessage.isOutgoing &&
                cancelledMessage.type == "text" &&
                cancelledMessage.messageId == null &&
                cancelledMessage.chatIdx == null &&
                cancelledMessage.serverTime == null &&
                !cancelledMessage.recalled,
        ) {
            "Undo action no longer owns the cancelled local send"
        }

        // cancelledAt is the action's updatedAt, which equals the completedAt written by
        // cancelOutbox because cancelLocalSend set both from the same now and the pending row's
        // updatedAt has not been changed since.
        val operationRestored = restoreOutbox(
            operationId = action.operationId,
            cmid = action.cmid,
            messageLocalId = action.messageLocalId,
            chatId = action.chatId,
            restoredState = action.previousOutboxState,
            expectedAttemptCount = action.previousAttemptCount,
            restoredNextAttemptAt = action.previousNextAttemptAt,
            restoredLastErrorCode = action.previousLastErrorCode,
            restoredFailureClass = action.previousFailureClass,
            restoredFailurePolicyVersion = action.previousFailurePolicyVersion,
            cancelledAt = action.updatedAt,
            restoredAt = now,
        )
        check(operationRestored == 1) {
            "Expected exactly one cancelled Outbox operation to restore"
        }
        val messageRestored = restoreMessage(
            messageLocalId = action.messageLocalId,
            cmid = action.cmid,
            chatId = action.chatId,
            restoredState = action.previousMessageDeliveryState,
        )
        check(messageRestored == 1) {
            "Expected exactly one cancelled optimistic message to restore"
        }
        // Runs after both restores, so the action becomes UNDONE only once the data is back; the
        // query's deadline test repeats the window check done above.
        val actionUpdated = recordUndoFeedback(
            actionId = actionId,
            presentationId = presentationId,
            updatedAt = now,
        )
        check(actionUpdated == 1) {
            "Undo action changed before feedback could be recorded"
        }
        // The restored message is visible again and retakes the preview if it is the newest.
        refreshConversationProjection(action.chatId)
        // The returned copy carries the state and presentation just written to the row.
        return action.copy(
            presentationId = presentationId,
            state = "UNDONE_FEEDBACK_PENDING",
            updatedAt = now,
        )
    }

    /**
     * Commits a pending, unpresented action once now is past its window or before its creation
     * time; returns false when the action is missing, not pending, presented or still inside its
     * window. The cancelled send stays cancelled.
     */
    @Transaction
    open suspend fun expireLocalSendAction(
        actionId: String,
        now: Long,
    ): Boolean {
        require(actionId.isNotBlank() && now > 0L) {
            "Local send expiry identity is invalid"
        }
        val action = action(actionId)?.takeIf {
            it.state == "PENDING" &&
                it.presentationId == null &&
                (now < it.createdAt || now >= it.expiresAt)
        } ?: return false
        return transitionPendingAction(
            actionId = action.actionId,
            expectedState = "PENDING",
            nextState = "COMMITTED",
            updatedAt = now,
        ) == 1
    }

    /**
     * A single conditional update, so no transaction is declared; returns true only for the first
     * acknowledgement of a given action and presentation.
     */
    suspend fun acknowledgeUndoFeedback(
        actionId: String,
        presentationId: Long,
        now: Long,
    ): Boolean {
        require(actionId.isNotBlank() && presentationId > 0L && now > 0L) {
            "Undo feedback identity is invalid"
        }
        return completeUndoFeedback(actionId, presentationId, now) == 1
    }

    /**
     * Recomputes preview, local activity time and last message id from the newest visible message;
     * an empty chat yields an empty preview with null time and id. Throws if the conversation row
     * is missing, aborting the enclosing transaction.
     */
    private suspend fun refreshConversationProjection(chatId: Long) {
        val latest = latestVisibleMessage(chatId)
        val updated = updateConversationProjection(
            chatId = chatId,
            preview = latest?.text.orEmpty(),
            // Only messages not yet indexed by the server carry local activity.
            localActivityAt = latest?.createdAt?.takeIf { latest.chatIdx == null },
            lastMessageLocalId = latest?.localId,
        )
        check(updated == 1) {
            "Local send action target conversation is missing"
        }
    }

    /**
     * Returns value + delta clamped to Long.MAX_VALUE instead of wrapping; value = Long.MAX_VALUE
     * - 10 with delta = 100 gives Long.MAX_VALUE. Comparing against Long.MAX_VALUE - delta keeps
     * the test itself from overflowing for non-negative delta.
     */
    private fun saturatedAdd(value: Long, delta: Long): Long =
        if (value > Long.MAX_VALUE - delta) Long.MAX_VALUE else value + delta
}
