/*
 * Backs an undo window for outgoing text sends: it cancels a queued, retry-waiting or failed send,
 * restores it, and tracks the undo action through its feedback states. The public entry points run
 * the parent's default logic in one transaction each, with the protected reads and conditional
 * updates here available to that logic. The outbox, message and action updates are
 * compare-and-sets whose WHERE repeats the state and fields the caller last read. They return the
 * number of changed rows, so 0 tells the caller something moved in between. Each Flow re-runs its
 * query whenever a listed table is written.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.database.entity.MessageUndoActionEntity
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

/**
 * An undo action moves PENDING -> COMMITTED when its window closes, or PENDING ->
 * UNDONE_FEEDBACK_PENDING when the send is restored, and then to DONE once the feedback was shown.
 * Cancelling a send only marks the operation CANCELLED and stamps updatedAt; its retry fields stay
 * as they were, so a restore can check them against the undo record.
 */
public class MessageUndoDao_Impl(
  __db: RoomDatabase,
) : MessageUndoDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessageUndoActionEntity: MessageUndoDaoImplClosure =
      MessageUndoDaoImplClosure()
  init {
    this.__db = __db
  }

  /**
   * Runs the parent's cancel in one transaction, so if it throws, none of its writes remain. Its
   * result, including null, is whatever the parent returns.
   */
  public override suspend fun cancelLocalSend(
    chatId: Long,
    messageLocalId: String,
    actionId: String,
    now: Long,
  ): MessageUndoActionEntity? = performInTransactionSuspending(__db, {
    super@MessageUndoDao_Impl.cancelLocalSend(chatId, messageLocalId, actionId, now)
  })

  /**
   * Runs the restore in one transaction under the same all-or-nothing rule.
   */
  public override suspend fun undoLocalSend(
    actionId: String,
    presentationId: Long,
    now: Long,
  ): MessageUndoActionEntity? = performInTransactionSuspending(__db, {
    super@MessageUndoDao_Impl.undoLocalSend(actionId, presentationId, now)
  })

  public override suspend fun expireLocalSendAction(actionId: String, now: Long): Boolean = performInTransactionSuspending(__db, {
    super@MessageUndoDao_Impl.expireLocalSendAction(actionId, now)
  })

  /**
   * Only the newest send whose message delivery state still matches its operation's state counts;
   * an empty thread scope matches every thread.
   */
  public override fun observeCancellableMessageSends(chatId: Long, threadScope: String):
      Flow<List<OutboxOperationEntity>> {
    // The join requires the message's deliveryState to equal the operation's state. A send whose
    // two rows disagree, such as a message already CANCELLED while its operation is still QUEUED,
    // is therefore not offered.
    val _sql: String = """
        |
        |        SELECT operations.*
        |        FROM outbox_operations AS operations
        |        JOIN messages ON messages.localId = operations.messageLocalId
        |        WHERE operations.chatId = ?
        |          AND (? = '' OR operations.threadScope = ?)
        |          AND operations.operationKind = 'SEND_MESSAGE'
        |          AND operations.routeKind = 'STANDARD'
        |          AND operations.state IN ('QUEUED', 'RETRY_WAIT', 'FAILED')
        |          AND messages.deliveryState = operations.state
        |        ORDER BY operations.updatedAt DESC, operations.createdAt DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // Both joined tables are watched, so a write to either one re-runs the query.
    return createFlow(__db, false, arrayOf("outbox_operations", "messages"),
        observeCancellableMessageSends(_sql, chatId, threadScope))
  }

  protected override suspend fun action(actionId: String): MessageUndoActionEntity? {
    // Finds only CANCEL_LOCAL_SEND actions, so an action of any other kind reads as null.
    val _sql: String =
        "SELECT * FROM message_undo_actions WHERE actionId = ? AND kind = 'CANCEL_LOCAL_SEND'"
    return performSuspending(__db, true, false, MessageUndoDaoImplActionClosure2(_sql, actionId))
  }

  protected override suspend fun pendingActions(chatId: Long): List<MessageUndoActionEntity> {
    // Returns only PENDING actions not yet tied to a presentation, newest createdAt first, with
    // actionId breaking ties.
    val _sql: String = """
        |
        |        SELECT * FROM message_undo_actions
        |        WHERE chatId = ? AND kind = 'CANCEL_LOCAL_SEND' AND state = 'PENDING'
        |          AND presentationId IS NULL
        |        ORDER BY createdAt DESC, actionId DESC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false, MessageUndoDaoImplPendingActionsClosure2(_sql,
        chatId))
  }

  public override fun observePendingAction(chatId: Long): Flow<MessageUndoActionEntity?> {
    // Uses the same filter as the pending list, cut to the newest row, and emits null when there
    // is none.
    val _sql: String = """
        |
        |        SELECT * FROM message_undo_actions
        |        WHERE chatId = ? AND kind = 'CANCEL_LOCAL_SEND' AND state = 'PENDING'
        |          AND presentationId IS NULL
        |        ORDER BY createdAt DESC, actionId DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("message_undo_actions"),
        MessageUndoDaoImplObservePendingActionClosure(_sql, chatId))
  }

  public override suspend fun pendingActionSnapshot(chatId: Long): MessageUndoActionEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM message_undo_actions
        |        WHERE chatId = ? AND kind = 'CANCEL_LOCAL_SEND' AND state = 'PENDING'
        |          AND presentationId IS NULL
        |        ORDER BY createdAt DESC, actionId DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // Reads once the same newest pending action that observePendingAction emits.
    return performSuspending(__db, true, false,
        MessageUndoDaoImplPendingActionSnapshotClosure2(_sql, chatId))
  }

  public override fun observePendingFeedback(chatId: Long): Flow<MessageUndoActionEntity?> {
    // Orders by updatedAt, which recordUndoFeedback sets when it enters this state, so the most
    // recently undone action comes first.
    val _sql: String = """
        |
        |        SELECT * FROM message_undo_actions
        |        WHERE kind = 'CANCEL_LOCAL_SEND' AND state = 'UNDONE_FEEDBACK_PENDING'
        |          AND chatId = ?
        |        ORDER BY updatedAt DESC, actionId DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("message_undo_actions"),
        MessageUndoDaoImplObservePendingFeedbackClosure(_sql, chatId))
  }

  /**
   * Looks up by operationId alone, with no chat or kind filter.
   */
  protected override suspend fun outbox(operationId: String): OutboxOperationEntity? {
    val _sql: String = "SELECT * FROM outbox_operations WHERE operationId = ?"
    return performSuspending(__db, true, false, MessageUndoDaoImplOutboxClosure2(_sql, operationId))
  }

  protected override suspend fun cancellableMessageSendCandidates(chatId: Long,
      messageLocalId: String): List<OutboxOperationEntity> {
    // LIMIT 2 returns at most two rows, enough to tell none, one and more than one candidate
    // apart. The state list is the same one the observer uses.
    val _sql: String = """
        |
        |        SELECT * FROM outbox_operations
        |        WHERE chatId = ? AND messageLocalId = ?
        |          AND operationKind = 'SEND_MESSAGE' AND routeKind = 'STANDARD'
        |          AND state IN ('QUEUED', 'RETRY_WAIT', 'FAILED')
        |        ORDER BY updatedAt DESC, createdAt DESC
        |        LIMIT 2
        |        
        """.trimMargin()
    return performSuspending(__db, true, false, { _connection ->
      cancellableMessageSendCandidates(_connection, _sql, chatId, messageLocalId)
    })
  }

  /**
   * Looks up by localId alone and returns null when the message row is gone.
   */
  protected override suspend fun message(localId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE localId = ?"
    return performSuspending(__db, true, false, message(_sql, localId))
  }

  protected override suspend fun latestVisibleMessage(chatId: Long): MessageEntity? {
    // Skips CANCELLED messages, so after a cancel the newest remaining message comes back, or null
    // when none is left.
    val _sql: String = """
        |
        |        SELECT * FROM messages
        |        WHERE chatId = ? AND deliveryState != 'CANCELLED'
        |        ORDER BY createdAt DESC, localId DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false, { _connection ->
      latestVisibleMessage(_connection, _sql, chatId)
    })
  }

  /**
   * Inserts through the action insert adapter, in its own write transaction.
   */
  protected override suspend fun insertAction(action: MessageUndoActionEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __insertAdapterOfMessageUndoActionEntity.insert(_connection, action)
  })

  /**
   * Compare-and-set on every field the undo record snapshots; a NULL error code matches only a
   * NULL one.
   */
  protected override suspend fun cancelOutbox(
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
  ): Int {
    // The new updatedAt comes first in the parameter order, then the key columns, then the
    // expected values in WHERE order. If any of them no longer matches, no row changes and the
    // operation keeps its state.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'CANCELLED', updatedAt = ?
        |        WHERE operationId = ? AND cmid = ? AND messageLocalId = ? AND chatId = ?
        |          AND state = ? AND attemptCount = ? AND nextAttemptAt = ?
        |          AND (lastErrorCode = ? OR (? IS NULL AND lastErrorCode IS NULL))
        |          AND failureClass = ? AND failurePolicyVersion = ? AND updatedAt = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageUndoDaoImplCancelOutboxClosure2(_sql,
        cancelledAt, operationId, cmid, messageLocalId, chatId, expectedState,
        expectedAttemptCount, expectedNextAttemptAt, expectedLastErrorCode, expectedFailureClass,
        expectedFailurePolicyVersion, expectedUpdatedAt))
  }

  protected override suspend fun cancelMessage(
    messageLocalId: String,
    cmid: String,
    chatId: Long,
    expectedState: String,
  ): Int {
    // Only an outgoing text message that is not recalled and has no server messageId can be
    // cancelled. For example, a message whose messageId is already set stays untouched and 0 is
    // returned.
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET deliveryState = 'CANCELLED'
        |        WHERE localId = ? AND cmid = ? AND chatId = ? AND deliveryState = ?
        |          AND isOutgoing = 1 AND type = 'text' AND recalled = 0 AND messageId IS NULL
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageUndoDaoImplCancelMessageClosure2(_sql,
        messageLocalId, cmid, chatId, expectedState))
  }

  /**
   * The cancelled row must still carry the retry fields being restored and the cancellation time
   * as updatedAt, and still be a standard text send whose payload and thread match its message.
   */
  protected override suspend fun restoreOutbox(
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
  ): Int {
    // attemptCount is compared but never written, so it keeps the value it had when the send was
    // cancelled.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = ?, nextAttemptAt = ?, lastErrorCode = ?, failureClass = ?,
        |            failurePolicyVersion = ?, updatedAt = ?
        |        WHERE operationId = ? AND cmid = ? AND messageLocalId = ? AND chatId = ?
        |          AND state = 'CANCELLED' AND attemptCount = ? AND nextAttemptAt = ?
        |          AND (lastErrorCode = ? OR (? IS NULL AND lastErrorCode IS NULL))
        |          AND failureClass = ? AND failurePolicyVersion = ? AND updatedAt = ?
        |          AND operationKind = 'SEND_MESSAGE' AND routeKind = 'STANDARD'
        |          AND payload = (SELECT text FROM messages WHERE localId = outbox_operations.messageLocalId)
        |          AND threadScope = (SELECT threadScope FROM messages WHERE localId = outbox_operations.messageLocalId)
        |        
        """.trimMargin()
    // The payload and threadScope subqueries compare against the message row, so a send whose
    // message text or thread differs is not restored. If the message row is missing, the subquery
    // gives NULL and nothing matches.
    return performSuspending(__db, false, true, MessageUndoDaoImplRestoreOutboxClosure2(_sql,
        restoredState, restoredNextAttemptAt, restoredLastErrorCode, restoredFailureClass,
        restoredFailurePolicyVersion, restoredAt, operationId, cmid, messageLocalId, chatId,
        expectedAttemptCount, cancelledAt))
  }

  protected override suspend fun restoreMessage(
    messageLocalId: String,
    cmid: String,
    chatId: Long,
    restoredState: String,
  ): Int {
    // Reverses cancelMessage under the same guards, and only from CANCELLED.
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET deliveryState = ?
        |        WHERE localId = ? AND cmid = ? AND chatId = ? AND deliveryState = 'CANCELLED'
        |          AND isOutgoing = 1 AND type = 'text' AND recalled = 0 AND messageId IS NULL
        |        
        """.trimMargin()
    // Returns the number of rows moved back; 0 means a guard failed or the row is gone.
    return performSuspending(__db, false, true, MessageUndoDaoImplRestoreMessageClosure2(_sql,
        restoredState, messageLocalId, cmid, chatId))
  }

  protected override suspend fun updateConversationProjection(
    chatId: Long,
    preview: String,
    localActivityAt: Long?,
    lastMessageLocalId: String?,
  ): Int {
    // This is not a compare-and-set: the chatId row is overwritten with the preview and ids passed
    // in. It returns 0 if the conversation row does not exist.
    val _sql: String =
        "UPDATE conversations SET preview = ?, localActivityAt = ?, lastMessageLocalId = ? WHERE chatId = ?"
    return performSuspending(__db, false, true,
        MessageUndoDaoImplUpdateConversationProjectionClosure2(_sql, preview, localActivityAt,
        lastMessageLocalId, chatId))
  }

  protected override suspend fun transitionPendingAction(
    actionId: String,
    expectedState: String,
    nextState: String,
    updatedAt: Long,
  ): Int {
    // Moves an action only from expectedState. With PENDING expected and COMMITTED next, a second
    // call finds PENDING gone and returns 0.
    val _sql: String =
        "UPDATE message_undo_actions SET state = ?, updatedAt = ? WHERE actionId = ? AND state = ?"
    return performSuspending(__db, false, true,
        MessageUndoDaoImplTransitionPendingActionClosure2(_sql, nextState, updatedAt, actionId,
        expectedState))
  }

  /**
   * The window is checked again at write time against the same updatedAt value (?2).
   */
  protected override suspend fun recordUndoFeedback(
    actionId: String,
    presentationId: Long,
    updatedAt: Long,
  ): Int {
    // With expiresAt 1000, a call at updatedAt 999 succeeds, while a call at 1000 returns 0
    // because the check is strictly greater.
    val _sql: String = """
        |
        |        UPDATE message_undo_actions
        |        SET state = 'UNDONE_FEEDBACK_PENDING', presentationId = ?1, updatedAt = ?2
        |        WHERE actionId = ?3 AND state = 'PENDING' AND presentationId IS NULL
        |          AND expiresAt > ?2
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageUndoDaoImplRecordUndoFeedbackClosure2(_sql,
        presentationId, updatedAt, actionId))
  }

  protected override suspend fun completeUndoFeedback(
    actionId: String,
    presentationId: Long,
    updatedAt: Long,
  ): Int {
    // The presentationId must equal the one recordUndoFeedback stored, so a different presentation
    // of the same action cannot complete it.
    val _sql: String = """
        |
        |        UPDATE message_undo_actions
        |        SET state = 'DONE', updatedAt = ?
        |        WHERE actionId = ? AND state = 'UNDONE_FEEDBACK_PENDING' AND presentationId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, { _connection ->
      completeUndoFeedback(_connection, _sql, updatedAt, actionId, presentationId)
    })
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
