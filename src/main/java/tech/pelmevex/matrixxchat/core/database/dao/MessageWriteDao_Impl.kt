/*
 * Persists outgoing messages and their outbox operations and moves both through their send states
 * in a Room database. Each multi-step method runs the inherited MessageWriteDao body inside one
 * transaction. Each single statement runs through performSuspending with a closure that holds the
 * SQL and its bound values. The UPDATE methods return affected-row counts, and each WHERE clause
 * restates the expected state, identifiers and, for operations, the lease owner. A count of 0
 * therefore means the row was not in the expected shape and nothing changed. Two queries return
 * Flows that re-run whenever outbox_operations changes.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

/**
 * Text sends are SEND_MESSAGE operations on the STANDARD route. An operation moves QUEUED or
 * RETRY_WAIT -> SENDING under a lease, then to DELIVERED, RETRY_WAIT or FAILED; an expired or
 * ambiguous send goes RESULT_UNKNOWN -> RECONCILING (OutboxDao) and from there to DELIVERED, back
 * to QUEUED or FAILED. Its message follows with the DeliveryState names: QUEUED or RETRY_WAIT ->
 * SENDING -> DELIVERED, RETRY_WAIT or FAILED, and back to QUEUED when a status check proves the
 * send was never committed. Numbered placeholders (?1, ?2, ...) let one bound value serve several
 * places of a statement.
 */
public class MessageWriteDao_Impl(
  __db: RoomDatabase,
) : MessageWriteDao() {
  /**
   * The one database every statement, transaction and Flow here goes through; it is assigned once
   * in init from the constructor parameter.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for message rows, used only by insertMessage.
   */
  private val __insertAdapterOfMessageEntity: MessageWriteDaoImplClosure =
      MessageWriteDaoImplClosure()

  /**
   * Insert adapter for outbox rows, used only by insertOutbox.
   */
  private val __insertAdapterOfOutboxOperationEntity: MessageWriteDaoImplClosure2 =
      MessageWriteDaoImplClosure2()
  init {
    this.__db = __db
  }

  /**
   * Runs the inherited body in one transaction: it commits when the body returns and rolls back if
   * the body throws. Statements the body runs through this DAO share that transaction, so its
   * writes land together or not at all. The same wrapping is used by every override down to
   * rejectReconciliation.
   */
  public override suspend fun enqueue(message: MessageEntity, operation: OutboxOperationEntity): MessageEntity = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.enqueue(message, operation)
  })

  public override suspend fun enqueueIdempotent(message: MessageEntity, operation: OutboxOperationEntity): IdempotentMessageEnqueue = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.enqueueIdempotent(message, operation)
  })

  /**
   * The result type is the same as enqueueIdempotent's, so callers can handle both paths alike.
   */
  public override suspend fun enqueueVoiceMediaPreparationFailure(message: MessageEntity, operation: OutboxOperationEntity): IdempotentMessageEnqueue = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.enqueueVoiceMediaPreparationFailure(message, operation)
  })

  /**
   * Protected, so only the inherited class logic reaches it; it still gets its own transaction
   * here.
   */
  protected override suspend fun enqueueVoiceMediaFailure(message: MessageEntity, operation: OutboxOperationEntity): MessageEntity = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.enqueueVoiceMediaFailure(message, operation)
  })

  /**
   * Returns null or the operation, as the inherited body decides; a throw rolls back anything it
   * already changed.
   */
  public override suspend fun retryFailedMessageSend(
    chatId: Long,
    messageLocalId: String,
    updatedAt: Long,
  ): OutboxOperationEntity? = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.retryFailedMessageSend(chatId, messageLocalId, updatedAt)
  })

  /**
   * The Boolean comes from the inherited body, which is handed the lease owner and expiry that
   * claimSendOutbox below checks and writes.
   */
  public override suspend fun beginSend(
    operationId: String,
    cmid: String,
    messageLocalId: String,
    chatId: Long,
    leaseOwner: String,
    leaseExpiresAt: Long,
    claimedAt: Long,
  ): Boolean = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.beginSend(operationId, cmid, messageLocalId, chatId, leaseOwner,
        leaseExpiresAt, claimedAt)
  })

  /**
   * The inherited body receives both the lease owner and the new nextAttemptAt; a throw from any
   * step leaves both the operation row and the message row unchanged.
   */
  public override suspend fun scheduleSendRetry(
    operationId: String,
    cmid: String,
    messageLocalId: String,
    chatId: Long,
    leaseOwner: String,
    nextAttemptAt: Long,
    errorCode: String,
    updatedAt: Long,
  ): Boolean = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.scheduleSendRetry(operationId, cmid, messageLocalId, chatId,
        leaseOwner, nextAttemptAt, errorCode, updatedAt)
  })

  /**
   * Takes the server-side identity (messageId, chatIdx, serverTime, payloadDigest) together with
   * the lease, so a stale lease holder's acknowledgement can be refused by the inherited logic.
   */
  public override suspend fun acknowledgeSend(
    operationId: String,
    cmid: String,
    messageLocalId: String,
    chatId: Long,
    leaseOwner: String,
    messageId: Long,
    chatIdx: Long,
    serverTime: Long,
    payloadDigest: String,
    updatedAt: Long,
  ): Boolean = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.acknowledgeSend(operationId, cmid, messageLocalId, chatId,
        leaseOwner, messageId, chatIdx, serverTime, payloadDigest, updatedAt)
  })

  public override suspend fun rejectSend(
    operationId: String,
    cmid: String,
    messageLocalId: String,
    chatId: Long,
    leaseOwner: String,
    rejectionCode: String,
    updatedAt: Long,
  ): Boolean = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.rejectSend(operationId, cmid, messageLocalId, chatId, leaseOwner,
        rejectionCode, updatedAt)
  })

  /**
   * Keyed on cmid alone with no lease owner, unlike acknowledgeSend; the result is Unit, so
   * callers learn nothing about how many rows changed.
   */
  public override suspend fun acknowledge(
    cmid: String,
    messageId: Long,
    chatIdx: Long,
    serverTime: Long,
    payloadDigest: String,
    updatedAt: Long,
  ): Unit = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.acknowledge(cmid, messageId, chatIdx, serverTime, payloadDigest,
        updatedAt)
  })

  /**
   * Reconciliation counterpart of acknowledgeSend; operationId, cmid and leaseOwner identify the
   * RECONCILING lease rather than a SENDING one.
   */
  public override suspend fun acknowledgeReconciliation(
    operationId: String,
    cmid: String,
    leaseOwner: String,
    messageId: Long,
    chatIdx: Long,
    serverTime: Long,
    payloadDigest: String,
    updatedAt: Long,
  ): Boolean = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.acknowledgeReconciliation(operationId, cmid, leaseOwner, messageId,
        chatIdx, serverTime, payloadDigest, updatedAt)
  })

  /**
   * The body must prove the operation's lease holder; the rows it may change are those the
   * RECONCILING statements below accept.
   */
  public override suspend fun requeueAfterAuthoritativeNotCommitted(
    operationId: String,
    cmid: String,
    leaseOwner: String,
    updatedAt: Long,
  ): Boolean = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.requeueAfterAuthoritativeNotCommitted(operationId, cmid,
        leaseOwner, updatedAt)
  })

  public override suspend fun rejectReconciliation(
    operationId: String,
    cmid: String,
    leaseOwner: String,
    rejectionCode: String,
    updatedAt: Long,
  ): Boolean = performInTransactionSuspending(__db, {
    super@MessageWriteDao_Impl.rejectReconciliation(operationId, cmid, leaseOwner, rejectionCode,
        updatedAt)
  })

  /**
   * Reads only; returns null when no row has this localId.
   */
  public override suspend fun messageByLocalId(localId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE localId = ?"
    return performSuspending(__db, true, false, message(_sql, localId))
  }

  /**
   * The encoded payload of a voice message is its text, so every stored voice message keeps its
   * recording draft referenced.
   */
  public override suspend fun retainedVoiceMediaPayloads(): List<String> {
    // Returns one entry per matching row, duplicates included, in no defined order since there is
    // no ORDER BY.
    val _sql: String = "SELECT text FROM messages WHERE type = 'wire:3'"
    return performSuspending(__db, true, false,
        MessageWriteDaoImplRetainedVoiceMediaPayloadsClosure2(_sql))
  }

  public override suspend fun nextLocalSequence(chatId: Long): Long {
    // COALESCE makes an empty chat yield 1; with a current maximum of 7 the result is 8. Nothing
    // is written, so the number is only the next free one at the moment of reading.
    val _sql: String = "SELECT COALESCE(MAX(localSequence), 0) + 1 FROM messages WHERE chatId = ?"
    return performSuspending(__db, true, false, { _connection ->
      NextLocalSequence(_connection, _sql, chatId)
    })
  }

  public override suspend fun sendableConversationExists(chatId: Long): Boolean {
    // EXISTS yields 0 or 1, read back as a Boolean; only the presence of a conversations row for
    // the chat is checked, none of its other columns.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM conversations WHERE chatId = ?)"
    return performSuspending(__db, true, false,
        MessageWriteDaoImplSendableConversationExistsClosure2(_sql, chatId))
  }

  /**
   * Runs as a write in its own transaction unless a caller's transaction is already open; the
   * conflict behaviour is the adapter's.
   */
  public override suspend fun insertMessage(message: MessageEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, message)
  })

  public override suspend fun insertOutbox(operation: OutboxOperationEntity): Unit = performSuspending(__db, false, true, { _connection ->
    __insertAdapterOfOutboxOperationEntity.insert(_connection, operation)
  })

  /**
   * The preview and last-message id are replaced only when this activity is not older than the
   * conversation's latest activity; a tie goes to this call. localActivityAt only moves forward.
   */
  public override suspend fun updateConversationForLocalMessage(
    chatId: Long,
    preview: String,
    activityAt: Long,
    localId: String,
  ) {
    // SQLite evaluates every SET expression against the row as it was before the update, so the
    // raised localActivityAt does not feed the two CASE tests in the same statement. Example:
    // lastActivityAt 100, localActivityAt NULL, activityAt 100 gives MAX(100, 0) = 100 <= 100, so
    // preview and lastMessageLocalId are replaced and localActivityAt becomes 100. A later call
    // with 90 sees 100 > 90 and keeps both, and localActivityAt stays 100. A missing conversation
    // changes nothing and reports nothing.
    val _sql: String = """
        |
        |        UPDATE conversations
        |        SET preview = CASE
        |                WHEN MAX(lastActivityAt, COALESCE(localActivityAt, 0)) <= ?2 THEN ?1
        |                ELSE preview
        |            END,
        |            lastMessageLocalId = CASE
        |                WHEN MAX(lastActivityAt, COALESCE(localActivityAt, 0)) <= ?2 THEN ?3
        |                ELSE lastMessageLocalId
        |            END,
        |            localActivityAt = MAX(COALESCE(localActivityAt, 0), ?2)
        |        WHERE chatId = ?4
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplUpdateConversationForLocalMessageClosure2(_sql, preview, activityAt,
        localId, chatId))
  }

  public override fun observeFailedMessageSends(chatId: Long, threadScope: String):
      Flow<List<OutboxOperationEntity>> {
    // threadScope fills the second and third placeholders; when the first comparison holds, failed
    // sends from every threadScope of the chat are returned. IS 1 leaves out rows whose
    // failurePolicyVersion is NULL. The query has no routeKind filter, unlike
    // failedMessageSendCandidates. It returns at most 101 rows, oldest updatedAt first, with
    // operationId breaking ties.
    val _sql: String = """
        |
        |        SELECT * FROM outbox_operations
        |        WHERE state = 'FAILED'
        |          AND operationKind = 'SEND_MESSAGE'
        |          AND failurePolicyVersion IS 1
        |          AND chatId = ? AND (? = '' OR threadScope = ?)
        |        ORDER BY updatedAt ASC, operationId ASC
        |        LIMIT 101
        |        
        """.trimMargin()
    // The Flow re-runs the query whenever outbox_operations is written; changes to messages alone
    // do not trigger it.
    return createFlow(__db, false, arrayOf("outbox_operations"), { _connection ->
      ObserveFailedMessageSends(_connection, _sql, chatId, threadScope)
    })
  }

  public override fun observeFailedVoiceMediaPreparations(chatId: Long, threadScope: String):
      Flow<List<OutboxOperationEntity>> {
    // Same thread filter, ordering and row limit as observeFailedMessageSends, but it also
    // requires the LOCAL_ONLY route.
    val _sql: String = """
        |
        |        SELECT * FROM outbox_operations
        |        WHERE state = 'FAILED'
        |          AND operationKind = 'PREPARE_VOICE_MEDIA_V1'
        |          AND routeKind = 'LOCAL_ONLY'
        |          AND failurePolicyVersion IS 1
        |          AND chatId = ? AND (? = '' OR threadScope = ?)
        |        ORDER BY updatedAt ASC, operationId ASC
        |        LIMIT 101
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("outbox_operations"),
        MessageWriteDaoImplObserveFailedVoiceMediaPreparationsClosure(_sql, chatId, threadScope))
  }

  public override suspend fun failedMessageSendCandidates(chatId: Long, messageLocalId: String):
      List<OutboxOperationEntity> {
    // Returns at most two rows, lowest operationId first. Unlike the observing query, it ignores
    // failurePolicyVersion and thread scope.
    val _sql: String = """
        |
        |        SELECT * FROM outbox_operations
        |        WHERE messageLocalId = ? AND chatId = ?
        |          AND state = 'FAILED'
        |          AND operationKind = 'SEND_MESSAGE'
        |          AND routeKind = 'STANDARD'
        |        ORDER BY operationId ASC
        |        LIMIT 2
        |        
        """.trimMargin()
    return performSuspending(__db, true, false,
        MessageWriteDaoImplFailedMessageSendCandidatesClosure2(_sql, messageLocalId, chatId))
  }

  public override suspend fun failedVoiceMediaPreparationCandidates(chatId: Long,
      messageLocalId: String): List<OutboxOperationEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM outbox_operations
        |        WHERE messageLocalId = ? AND chatId = ?
        |          AND state = 'FAILED'
        |          AND operationKind = 'PREPARE_VOICE_MEDIA_V1'
        |          AND routeKind = 'LOCAL_ONLY'
        |        ORDER BY operationId ASC
        |        LIMIT 2
        |        
        """.trimMargin()
    return performSuspending(__db, true, false,
        MessageWriteDaoImplFailedVoiceMediaPreparationCandidatesClosure2(_sql, messageLocalId,
        chatId))
  }

  /**
   * A requeued send is due at once (nextAttemptAt = updatedAt).
   */
  public override suspend fun requeueFailedMessageOutbox(
    operationId: String,
    cmid: String,
    messageLocalId: String,
    chatId: Long,
    expectedErrorCode: String,
    expectedFailureClass: String,
    expectedFailurePolicyVersion: Int,
    updatedAt: Long,
  ): Int {
    // This is a compare-and-set on the failure the caller last saw. If lastErrorCode, failureClass
    // or failurePolicyVersion changed since, 0 rows update. A row whose lastErrorCode is NULL
    // never matches, because = against NULL is not true. attemptCount and failurePolicyVersion are
    // kept, while the lease and error are cleared.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'QUEUED', leaseOwner = NULL, leaseExpiresAt = NULL,
        |            lastErrorCode = NULL, failureClass = 'NONE',
        |            nextAttemptAt = ?, updatedAt = ?
        |        WHERE operationId = ? AND cmid = ? AND messageLocalId = ? AND chatId = ?
        |          AND state = 'FAILED'
        |          AND lastErrorCode = ? AND failureClass = ? AND failurePolicyVersion = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplRequeueFailedMessageOutboxClosure2(_sql, updatedAt, operationId, cmid,
        messageLocalId, chatId, expectedErrorCode, expectedFailureClass,
        expectedFailurePolicyVersion))
  }

  public override suspend fun updateVoiceMediaPreparationFailure(
    operationId: String,
    cmid: String,
    messageLocalId: String,
    chatId: Long,
    expectedAttemptCount: Int,
    expectedUpdatedAt: Long,
    expectedErrorCode: String,
    expectedFailureClass: String,
    expectedFailurePolicyVersion: Int,
    newErrorCode: String,
    newFailureClass: String,
    updatedAt: Long,
  ): Int {
    // This is an optimistic check on a snapshot of the row: attemptCount, updatedAt and the three
    // failure fields must all still equal what the caller read. Example: a caller read
    // attemptCount 3 and updatedAt 500; if another write moved updatedAt to 600, this matches 0
    // rows. The state stays FAILED, and only the error code, failure class and updatedAt change.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET lastErrorCode = ?, failureClass = ?, updatedAt = ?
        |        WHERE operationId = ? AND cmid = ? AND messageLocalId = ? AND chatId = ?
        |          AND state = 'FAILED'
        |          AND operationKind = 'PREPARE_VOICE_MEDIA_V1'
        |          AND routeKind = 'LOCAL_ONLY'
        |          AND attemptCount = ? AND updatedAt = ?
        |          AND lastErrorCode = ? AND failureClass = ? AND failurePolicyVersion = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplUpdateVoiceMediaPreparationFailureClosure2(_sql, newErrorCode,
        newFailureClass, updatedAt, operationId, cmid, messageLocalId, chatId,
        expectedAttemptCount, expectedUpdatedAt, expectedErrorCode, expectedFailureClass,
        expectedFailurePolicyVersion))
  }

  /**
   * A first send leaves QUEUED and a retried one RETRY_WAIT.
   */
  public override suspend fun markMessageSending(
    messageLocalId: String,
    cmid: String,
    chatId: Long,
  ): Int {
    // Only outgoing, never-edited, unrecalled messages move; an edited or recalled row is left
    // alone and the count is 0.
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET deliveryState = 'SENDING'
        |        WHERE localId = ? AND cmid = ? AND chatId = ?
        |          AND deliveryState IN ('QUEUED', 'RETRY_WAIT')
        |          AND isOutgoing = 1 AND editedAt IS NULL AND recalled = 0
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageWriteDaoImplMarkMessageSendingClosure2(_sql,
        messageLocalId, cmid, chatId))
  }

  /**
   * The message goes back to QUEUED with its operation, the state a send is dispatched from.
   */
  public override suspend fun requeueFailedMessage(
    messageLocalId: String,
    cmid: String,
    chatId: Long,
  ): Int {
    // Only a FAILED row moves, under the same outgoing, unedited and unrecalled guards.
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET deliveryState = 'QUEUED'
        |        WHERE localId = ? AND cmid = ? AND chatId = ?
        |          AND deliveryState = 'FAILED'
        |          AND isOutgoing = 1 AND editedAt IS NULL AND recalled = 0
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplRequeueFailedMessageClosure2(_sql, messageLocalId, cmid, chatId))
  }

  public override suspend fun markMessageRetryWait(
    messageLocalId: String,
    cmid: String,
    chatId: Long,
  ): Int {
    // Only a SENDING row moves to RETRY_WAIT, so a message already DELIVERED or FAILED is not
    // pulled back.
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET deliveryState = 'RETRY_WAIT'
        |        WHERE localId = ? AND cmid = ? AND chatId = ?
        |          AND deliveryState = 'SENDING'
        |          AND isOutgoing = 1 AND editedAt IS NULL AND recalled = 0
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplMarkMessageRetryWaitClosure2(_sql, messageLocalId, cmid, chatId))
  }

  /**
   * The null chatIdx and serverTime guards make a second acknowledgement update zero rows.
   */
  public override suspend fun acknowledgeSendingMessage(
    messageLocalId: String,
    cmid: String,
    chatId: Long,
    messageId: Long,
    chatIdx: Long,
    serverTime: Long,
    payloadDigest: String,
  ): Int {
    // ?4 serves both the new digest and the guard: a stored digest that differs from the
    // acknowledged one blocks the update. Example: stored 'a', acknowledged 'b' gives 0 rows, and
    // the message stays SENDING. A NULL stored digest accepts any value.
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET messageId = ?1, chatIdx = ?2, serverTime = ?3, payloadDigest = ?4,
        |            deliveryState = 'DELIVERED'
        |        WHERE localId = ?5 AND cmid = ?6 AND chatId = ?7
        |          AND deliveryState = 'SENDING'
        |          AND isOutgoing = 1 AND editedAt IS NULL AND recalled = 0
        |          AND chatIdx IS NULL AND serverTime IS NULL
        |          AND (payloadDigest IS NULL OR payloadDigest = ?4)
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplAcknowledgeSendingMessageClosure2(_sql, messageId, chatIdx, serverTime,
        payloadDigest, messageLocalId, cmid, chatId))
  }

  public override suspend fun failSendingMessage(
    messageLocalId: String,
    cmid: String,
    chatId: Long,
  ): Int {
    // SENDING is the only source state; a second call after success updates 0 rows.
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET deliveryState = 'FAILED'
        |        WHERE localId = ? AND cmid = ? AND chatId = ?
        |          AND deliveryState = 'SENDING'
        |          AND isOutgoing = 1 AND editedAt IS NULL AND recalled = 0
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplFailSendingMessageClosure2(_sql, messageLocalId, cmid, chatId))
  }

  public override suspend fun acknowledgeMessage(
    cmid: String,
    messageId: Long,
    chatIdx: Long,
    serverTime: Long,
    payloadDigest: String,
  ): Int {
    // Keyed on cmid alone, with no localId or chatId. Every SENDING outgoing row with this cmid
    // that passes the guards is updated, and the count says how many.
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET messageId = ?1, chatIdx = ?2, serverTime = ?3, payloadDigest = ?4,
        |            deliveryState = 'DELIVERED'
        |        WHERE cmid = ?5
        |          AND deliveryState = 'SENDING'
        |          AND isOutgoing = 1 AND editedAt IS NULL AND recalled = 0
        |          AND chatIdx IS NULL AND serverTime IS NULL
        |          AND (payloadDigest IS NULL OR payloadDigest = ?4)
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageWriteDaoImplAcknowledgeMessageClosure2(_sql,
        messageId, chatIdx, serverTime, payloadDigest, cmid))
  }

  public override suspend fun failMessage(cmid: String): Int {
    // Like failSendingMessage, but it matches on cmid alone.
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET deliveryState = 'FAILED'
        |        WHERE cmid = ? AND deliveryState = 'SENDING'
        |          AND isOutgoing = 1 AND editedAt IS NULL AND recalled = 0
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageWriteDaoImplFailMessageClosure2(_sql, cmid))
  }

  public override suspend fun requeueMessage(cmid: String): Int {
    // Returns a SENDING message to QUEUED by cmid, the message-side move for an operation that
    // goes back to QUEUED.
    val _sql: String = """
        |
        |        UPDATE messages
        |        SET deliveryState = 'QUEUED'
        |        WHERE cmid = ? AND deliveryState = 'SENDING'
        |          AND isOutgoing = 1 AND editedAt IS NULL AND recalled = 0
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageWriteDaoImplRequeueMessageClosure2(_sql,
        cmid))
  }

  /**
   * The conversation is found through the DELIVERED message with exactly this chatIdx and
   * serverTime; its max index and activity time only move forward.
   */
  public override suspend fun advanceConversationForConfirmedMessage(
    cmid: String,
    chatIdx: Long,
    serverTime: Long,
  ): Int {
    // If no DELIVERED message matches, the subquery yields NULL, chatId = NULL is never true, and
    // the result is 0. Unlike the message updates above, editedAt is not checked here. Example:
    // maxChatIdx 40 with chatIdx 38 keeps 40, and lastActivityAt only rises the same way.
    val _sql: String = """
        |
        |        UPDATE conversations
        |        SET maxChatIdx = MAX(maxChatIdx, ?1),
        |            lastActivityAt = MAX(lastActivityAt, ?2)
        |        WHERE chatId = (
        |            SELECT chatId FROM messages
        |            WHERE cmid = ?3 AND deliveryState = 'DELIVERED'
        |              AND chatIdx = ?1 AND serverTime = ?2
        |              AND isOutgoing = 1 AND recalled = 0
        |            LIMIT 1
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplAdvanceConversationForConfirmedMessageClosure2(_sql, chatIdx,
        serverTime, cmid))
  }

  /**
   * Claims a due QUEUED or RETRY_WAIT send whose earlier lease, if any, has expired.
   */
  public override suspend fun claimSendOutbox(
    operationId: String,
    cmid: String,
    messageLocalId: String,
    leaseOwner: String,
    leaseExpiresAt: Long,
    claimedAt: Long,
  ): Int {
    // claimedAt is both the new updatedAt and the clock for the due and lease tests. Example:
    // nextAttemptAt 1000 with claimedAt 999 is not yet due, so 0 rows. A lease ending at 2000 is
    // still held at claimedAt 2000 because the test is strict (<), and is claimable from 2001.
    // chatId is not checked here.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'SENDING', leaseOwner = ?, leaseExpiresAt = ?, updatedAt = ?
        |        WHERE operationId = ? AND cmid = ? AND messageLocalId = ?
        |          AND state IN ('QUEUED', 'RETRY_WAIT')
        |          AND nextAttemptAt <= ?
        |          AND (leaseExpiresAt IS NULL OR leaseExpiresAt < ?)
        |          AND operationKind = 'SEND_MESSAGE' AND routeKind = 'STANDARD'
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageWriteDaoImplClaimSendOutboxClosure2(_sql,
        leaseOwner, leaseExpiresAt, claimedAt, operationId, cmid, messageLocalId))
  }

  public override suspend fun retrySendOutbox(
    operationId: String,
    cmid: String,
    leaseOwner: String,
    nextAttemptAt: Long,
    errorCode: String,
    updatedAt: Long,
  ): Int {
    // The caller must still hold a live lease: leaseExpiresAt must be strictly greater than
    // updatedAt. A lease ending at 5000 with updatedAt 5000 updates 0 rows. attemptCount rises by
    // one and the lease is released, so the row can be claimed again once nextAttemptAt is due.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'RETRY_WAIT', attemptCount = attemptCount + 1,
        |            leaseOwner = NULL, leaseExpiresAt = NULL,
        |            nextAttemptAt = ?1, lastErrorCode = ?2, updatedAt = ?3
        |        WHERE operationId = ?4 AND cmid = ?5 AND state = 'SENDING'
        |          AND operationKind = 'SEND_MESSAGE' AND routeKind = 'STANDARD'
        |          AND leaseOwner = ?6
        |          AND leaseExpiresAt IS NOT NULL AND leaseExpiresAt > ?3
        |          AND nextAttemptAt <= ?3
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageWriteDaoImplRetrySendOutboxClosure2(_sql,
        nextAttemptAt, errorCode, updatedAt, operationId, cmid, leaseOwner))
  }

  public override suspend fun markSendResultUnknown(
    operationId: String,
    cmid: String,
    leaseOwner: String,
    nextAttemptAt: Long,
    errorCode: String,
    updatedAt: Long,
  ): Int {
    // State and lease are left as they are, so the row stays SENDING with this owner, while
    // attemptCount rises and nextAttemptAt moves. Because the WHERE clause needs nextAttemptAt <=
    // updatedAt, a call that set nextAttemptAt 8000 at time 6000 makes this method, or
    // retrySendOutbox, match 0 rows at 7000.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET attemptCount = attemptCount + 1,
        |            nextAttemptAt = ?1, lastErrorCode = ?2, updatedAt = ?3
        |        WHERE operationId = ?4 AND cmid = ?5 AND state = 'SENDING'
        |          AND operationKind = 'SEND_MESSAGE' AND routeKind = 'STANDARD'
        |          AND leaseOwner = ?6
        |          AND leaseExpiresAt IS NOT NULL AND leaseExpiresAt > ?3
        |          AND nextAttemptAt <= ?3
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplMarkSendResultUnknownClosure2(_sql, nextAttemptAt, errorCode,
        updatedAt, operationId, cmid, leaseOwner))
  }

  public override suspend fun acknowledgeSendingOutbox(
    operationId: String,
    cmid: String,
    leaseOwner: String,
    updatedAt: Long,
  ): Int {
    // Needs a live lease but not a due nextAttemptAt, so it still succeeds after
    // markSendResultUnknown pushed nextAttemptAt forward. failureClass and failurePolicyVersion
    // are left as they were, unlike acknowledgeReconciledOutbox.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'DELIVERED', leaseOwner = NULL, leaseExpiresAt = NULL,
        |            lastErrorCode = NULL, nextAttemptAt = 0, updatedAt = ?1
        |        WHERE operationId = ?2 AND cmid = ?3 AND state = 'SENDING'
        |          AND operationKind = 'SEND_MESSAGE' AND routeKind = 'STANDARD'
        |          AND leaseOwner = ?4
        |          AND leaseExpiresAt IS NOT NULL AND leaseExpiresAt > ?1
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplAcknowledgeSendingOutboxClosure2(_sql, updatedAt, operationId, cmid,
        leaseOwner))
  }

  public override suspend fun acknowledgeOutbox(cmid: String, updatedAt: Long): Int {
    // There is no lease, owner, operationId or route check: any row with this cmid in SENDING,
    // RESULT_UNKNOWN or RECONCILING becomes DELIVERED. QUEUED, RETRY_WAIT, FAILED and DELIVERED
    // rows are untouched.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'DELIVERED', leaseOwner = NULL, leaseExpiresAt = NULL,
        |            lastErrorCode = NULL, nextAttemptAt = 0, updatedAt = ?
        |        WHERE cmid = ? AND state IN ('SENDING', 'RESULT_UNKNOWN', 'RECONCILING')
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageWriteDaoImplAcknowledgeOutboxClosure2(_sql,
        updatedAt, cmid))
  }

  /**
   * The code must be 1 to 128 bytes as encoded, the length of the error codes callers build.
   */
  public override suspend fun failSendingOutbox(
    operationId: String,
    cmid: String,
    leaseOwner: String,
    rejectionCode: String,
    updatedAt: Long,
  ): Int {
    // length(CAST(?1 AS BLOB)) counts encoded bytes, not characters; a code of 129 bytes matches 0
    // rows and the operation stays SENDING. Setting failureClass PERMANENT and
    // failurePolicyVersion 1 is what makes the row visible to observeFailedMessageSends and what
    // requeueFailedMessageOutbox later compares against.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'FAILED', leaseOwner = NULL, leaseExpiresAt = NULL,
        |            lastErrorCode = ?1, failureClass = 'PERMANENT', failurePolicyVersion = 1,
        |            updatedAt = ?2
        |        WHERE operationId = ?3 AND cmid = ?4 AND state = 'SENDING'
        |          AND operationKind = 'SEND_MESSAGE' AND routeKind = 'STANDARD'
        |          AND leaseOwner = ?5
        |          AND leaseExpiresAt IS NOT NULL AND leaseExpiresAt > ?2
        |          AND length(CAST(?1 AS BLOB)) BETWEEN 1 AND 128
        |        
        """.trimMargin()
    return performSuspending(__db, false, true, MessageWriteDaoImplFailSendingOutboxClosure2(_sql,
        rejectionCode, updatedAt, operationId, cmid, leaseOwner))
  }

  /**
   * OutboxDao.beginReconciliation leases a send as RECONCILING; its message is still SENDING
   * until acknowledgeMessage confirms it.
   */
  public override suspend fun acknowledgeReconciledOutbox(
    operationId: String,
    cmid: String,
    leaseOwner: String,
    updatedAt: Long,
  ): Int {
    // The EXISTS clause ties the operation to its own message row through localId, cmid and
    // chatId, and requires that message to still be SENDING. This update must therefore run before
    // acknowledgeMessage moves the message to DELIVERED; in the other order it matches 0 rows.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'DELIVERED', leaseOwner = NULL, leaseExpiresAt = NULL,
        |            lastErrorCode = NULL, nextAttemptAt = 0, failureClass = 'NONE',
        |            failurePolicyVersion = 1, updatedAt = ?1
        |        WHERE operationId = ?2 AND cmid = ?3
        |          AND operationKind = 'SEND_MESSAGE' AND routeKind = 'STANDARD'
        |          AND state = 'RECONCILING'
        |          AND leaseOwner = ?4
        |          AND leaseExpiresAt IS NOT NULL AND leaseExpiresAt > ?1
        |          AND EXISTS (
        |              SELECT 1 FROM messages
        |              WHERE messages.localId = outbox_operations.messageLocalId
        |                AND messages.cmid = outbox_operations.cmid
        |                AND messages.chatId = outbox_operations.chatId
        |                AND messages.deliveryState = 'SENDING'
        |          )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplAcknowledgeReconciledOutboxClosure2(_sql, updatedAt, operationId, cmid,
        leaseOwner))
  }

  public override suspend fun requeueReconciledOutbox(
    operationId: String,
    cmid: String,
    leaseOwner: String,
    updatedAt: Long,
  ): Int {
    // Requires the RECONCILING lease to be live but does not look at the message row. The message
    // side is left to requeueMessage or requeueFailedMessage.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'QUEUED', leaseOwner = NULL, leaseExpiresAt = NULL,
        |            lastErrorCode = NULL, failureClass = 'NONE', failurePolicyVersion = 1,
        |            nextAttemptAt = ?1, updatedAt = ?2
        |        WHERE operationId = ?3 AND cmid = ?4
        |          AND operationKind = 'SEND_MESSAGE' AND routeKind = 'STANDARD'
        |          AND state = 'RECONCILING'
        |          AND leaseOwner = ?5
        |          AND leaseExpiresAt IS NOT NULL AND leaseExpiresAt > ?2
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplRequeueReconciledOutboxClosure2(_sql, updatedAt, operationId, cmid,
        leaseOwner))
  }

  public override suspend fun failReconciledOutbox(
    operationId: String,
    cmid: String,
    leaseOwner: String,
    rejectionCode: String,
    updatedAt: Long,
  ): Int {
    // Uses the same encoded-byte bound as failSendingOutbox, so a code outside 1 to 128 bytes
    // leaves the row RECONCILING and returns 0.
    val _sql: String = """
        |
        |        UPDATE outbox_operations
        |        SET state = 'FAILED', leaseOwner = NULL, leaseExpiresAt = NULL,
        |            lastErrorCode = ?1, failureClass = 'PERMANENT', failurePolicyVersion = 1,
        |            updatedAt = ?2
        |        WHERE operationId = ?3 AND cmid = ?4
        |          AND operationKind = 'SEND_MESSAGE' AND routeKind = 'STANDARD'
        |          AND state = 'RECONCILING'
        |          AND leaseOwner = ?5
        |          AND leaseExpiresAt IS NOT NULL AND leaseExpiresAt > ?2
        |          AND length(CAST(?1 AS BLOB)) BETWEEN 1 AND 128
        |        
        """.trimMargin()
    return performSuspending(__db, false, true,
        MessageWriteDaoImplFailReconciledOutboxClosure2(_sql, rejectionCode, updatedAt,
        operationId, cmid, leaseOwner))
  }

  public override suspend fun outboxByOperationId(operationId: String): OutboxOperationEntity? {
    // Reads only; returns null when the id is unknown, and LIMIT 1 returns a single row even if
    // more match.
    val _sql: String = "SELECT * FROM outbox_operations WHERE operationId = ? LIMIT 1"
    return performSuspending(__db, true, false,
        MessageWriteDaoImplOutboxByOperationIdClosure2(_sql, operationId))
  }

  /**
   * Both lists are empty: no converter classes are required for these columns or return types.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
