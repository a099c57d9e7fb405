/*
 * Records locally sent messages and drives their delivery state through the Room tables messages,
 * outbox and conversations, keeping the three in step. The enqueue paths insert a message with the
 * chat's next local sequence, bind an outbox row to it and refresh the conversation summary, all
 * in one transaction; the idempotent variants first validate their input and treat an exact
 * earlier insert as a replay. The send lifecycle starts with a lease-taking claim (beginSend) and
 * ends in scheduleSendRetry, acknowledgeSend or rejectSend. Each of these updates the outbox row
 * under its lease guard first and returns false when that guard matches nothing, and only then
 * touches the message row. Reconciliation and cmid-keyed acknowledgement follow the same order and
 * can advance the conversation's confirmed projection. The UPDATE queries act as compare-and-set,
 * returning the rows changed, and the wrappers use check so that an unexpected count throws and
 * rolls back the whole transaction.
 */
package tech.pelmevex.matrixxchat.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity
import tech.pelmevex.matrixxchat.core.model.MessageRetryDisposition
import tech.pelmevex.matrixxchat.core.model.MessageRetryPolicyV1
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPayloadV1
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPreparationContractV1

@Dao
abstract class MessageWriteDao {
    /**
     * Returns null when no row has this localId; the idempotent enqueue paths use it to detect a
     * replay.
     */
    @Query("SELECT * FROM messages WHERE localId = :localId")
    abstract suspend fun messageByLocalId(localId: String): MessageEntity?

    @Query("SELECT payloadDigest FROM messages WHERE payloadDigest IS NOT NULL")
    abstract suspend fun retainedVoiceMediaPayloads(): List<String>

    /**
     * Gives one more than the chat's highest localSequence, or 1 for a chat with no messages. For
     * example, a maximum of 7 yields 8.
     */
    @Query("SELECT COALESCE(MAX(localSequence), 0) + 1 FROM messages WHERE chatId = :chatId")
    abstract suspend fun nextLocalSequence(chatId: Long): Long

    /**
     * True only when the conversation row exists and has not been soft-deleted through deletedAt.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM conversations WHERE localId = :chatId AND deletedAt IS NULL)")
    abstract suspend fun sendableConversationExists(chatId: Long): Boolean

    /**
     * ABORT makes a duplicate key throw instead of replacing the row, so a repeated localId fails
     * the enclosing transaction rather than overwriting a message.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertMessage(message: MessageEntity)

    /**
     * ABORT here as well, so an operationId that already exists throws and rolls back the message
     * inserted just before it.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertOutbox(operation: OutboxOperationEntity)

    /**
     * SQLite evaluates every SET expression against the row's values before the update, so both
     * CASE tests compare against the old lastMessageAt. With lastMessageAt 100 and activityAt 90,
     * the preview and lastMessageLocalId stay as they are and the MAX columns stay at 100. With
     * activityAt 100, an equal time, the new message takes over the preview. Clearing deletedAt
     * brings back a soft-deleted conversation.
     */
    @Query("""
        UPDATE conversations
        SET lastMessagePreview = CASE
            WHEN lastMessageAt <= :activityAt THEN :preview
            ELSE lastMessagePreview
        END,
            lastActivityAt = MAX(lastActivityAt, :activityAt),
            lastMessageAt = MAX(lastMessageAt, :activityAt),
            lastMessageLocalId = CASE
                WHEN lastMessageAt <= :activityAt THEN :localId
                ELSE lastMessageLocalId
            END,
            updatedAt = MAX(updatedAt, :activityAt),
            deletedAt = NULL
        WHERE localId = :chatId
    """)
    abstract suspend fun updateConversationForLocalMessage(
        chatId: Long,
        preview: String,
        activityAt: Long,
        localId: String
    )

    /**
     * Performs no validation of its own, so callers must pass a consistent message and operation.
     * Failing to insert either row rolls back all three writes.
     */
    @Transaction
    open suspend fun enqueue(message: MessageEntity, operation: OutboxOperationEntity): MessageEntity {
        // Any localSequence the caller supplied is replaced. Reading the maximum and inserting in
        // the same transaction keeps the number tied to the row that was just counted.
        val sequenced = message.copy(localSequence = nextLocalSequence(message.chatId))
        insertMessage(sequenced)
        // Forces the outbox row to point at the inserted message, whatever messageLocalId the
        // caller set.
        val boundOperation = operation.copy(messageLocalId = sequenced.localId)
        insertOutbox(boundOperation)
        // The message text becomes the preview, and its createdAt is used as the activity time, so
        // the conversation is only reordered if this message is at least as recent as the current
        // last one.
        updateConversationForLocalMessage(
            chatId = sequenced.chatId,
            preview = sequenced.text,
            activityAt = sequenced.createdAt,
            localId = sequenced.localId
        )
        return sequenced
    }

    /**
     * Returns the stored message with inserted = false when an earlier call already wrote both
     * rows with the same immutable facts. Otherwise it inserts and returns inserted = true.
     * Invalid input throws IllegalArgumentException, and an inconsistent replay throws
     * IllegalStateException.
     */
    @Transaction
    open suspend fun enqueueIdempotent(
        message: MessageEntity,
        operation: OutboxOperationEntity
    ): IdempotentMessageEnqueue {
        // The sequence is allocated by enqueue, so a caller value other than 0 is rejected rather
        // than overwritten without notice.
        require(message.localSequence == 0L) { "Caller must not allocate a local sequence" }
        // Server-assigned fields must be empty, and the state must be the initial QUEUED, so only
        // a brand-new optimistic message is accepted.
        require(
            message.messageId == null &&
                message.chatIdx == null &&
                message.serverTime == null &&
                message.deliveryState == "QUEUED" &&
                message.editedAt == null &&
                !message.recalled
        ) { "Caller must supply a new optimistic message" }
        // The operation must show no attempts, lease, error or retry schedule yet, and it must not
        // have been modified after creation (updatedAt equals createdAt).
        require(
            operation.state == "QUEUED" &&
                operation.attemptCount == 0 &&
                operation.nextAttemptAt == 0L &&
                operation.lastErrorCode == null &&
                operation.failureClass == "NONE" &&
                operation.failurePolicyVersion == 1 &&
                operation.leaseOwner == null &&
                operation.leaseExpiresAt == null &&
                operation.updatedAt == operation.createdAt
        ) { "Caller must supply a new Outbox operation" }
        // These facts are compared again on replay, so they must agree between the two rows before
        // anything is written.
        require(
            operation.messageLocalId == message.localId &&
                operation.cmid == message.cmid &&
                operation.chatId == message.chatId &&
                operation.payload == message.text &&
                operation.threadScope == message.threadScope &&
                operation.createdAt == message.createdAt
        ) { "Message and Outbox immutable facts must agree" }

        // Both identities are looked up before writing. A message found under a different
        // operationId, or the reverse, is reported as a partial identity below.
        val existingMessage = messageByLocalId(message.localId)
        val existingOperation = outboxByOperationId(operation.operationId)
        // A replay must find both halves of the earlier enqueue with unchanged facts.
        if (existingMessage != null || existingOperation != null) {
            // Finding only one of the two rows means some other path wrote it, so this throws
            // instead of inserting the missing half.
            check(existingMessage != null && existingOperation != null) {
                "Durable message replay found a partial message/outbox identity"
            }
            // Only identity fields are compared, so a replay after the message has moved on to
            // SENDING or SENT still matches. Text is not compared on the message side, but the
            // operation payload must equal it.
            check(hasSameEnqueueIdentity(existingMessage, message)) {
                "Durable message replay changed immutable message facts"
            }
            check(hasSameEnqueueIdentity(existingOperation, operation)) {
                "Durable message replay changed immutable Outbox facts"
            }
            // Returns the stored row rather than the candidate, so the caller sees the current
            // sequence and delivery state.
            return IdempotentMessageEnqueue(existingMessage, inserted = false)
        }
        // Only checked for new inserts, so a replay is still accepted after its conversation has
        // been deleted.
        check(sendableConversationExists(message.chatId)) {
            "Durable message target conversation is missing"
        }
        return IdempotentMessageEnqueue(enqueue(message, operation), inserted = true)
    }

    /**
     * Records a voice message whose local preparation has already failed. It validates the rows,
     * recognises replays by identities derived from the payload, and writes through
     * enqueueVoiceMediaFailure. The return value means the same as in enqueueIdempotent.
     */
    @Transaction
    open suspend fun enqueueVoiceMediaPreparationFailure(
        message: MessageEntity,
        operation: OutboxOperationEntity
    ): IdempotentMessageEnqueue {
        // A payload that cannot be decoded gives null, which makes the second require fail with
        // IllegalArgumentException.
        val payload = VoiceMediaPayloadV1.decodeOrNull(operation.payload)
        // Unlike enqueueIdempotent, the message must already be FAILED and outgoing, with the
        // fixed type string shown.
        require(
            message.localSequence == 0L &&
                message.messageId == null &&
                message.chatIdx == null &&
                message.serverTime == null &&
                message.type == "wire:3" &&
                message.deliveryState == "FAILED" &&
                message.isOutgoing &&
                message.editedAt == null &&
                !message.recalled
        ) { "Caller must supply one failed optimistic voice message" }
        // Exactly one attempt must have been recorded. The failure code must be one that
        // VoiceMediaPreparationContractV1 accepts; a null code makes the let chain give null,
        // which is not true, so it is rejected. Only the two listed failure classes pass.
        require(
            payload != null &&
                operation.operationKind == "PREPARE_VOICE_MEDIA_V1" &&
                operation.routeKind == "LOCAL_ONLY" &&
                operation.securityEpoch == null &&
                operation.state == "FAILED" &&
                operation.attemptCount == 1 &&
                operation.nextAttemptAt == 0L &&
                operation.lastErrorCode?.let(VoiceMediaPreparationContractV1::isFailureCode) == true &&
                operation.failureClass in setOf(
                    "RETRYABLE_NOT_COMMITTED",
                    "PERMANENT"
                ) &&
                operation.failurePolicyVersion == 1 &&
                operation.leaseOwner == null &&
                operation.leaseExpiresAt == null &&
                operation.updatedAt == operation.createdAt
        ) { "Caller must supply one classified local-only voice preparation failure" }
        // Besides the shared facts, the message's payloadDigest must equal the digest computed
        // from the decoded payload.
        require(
            operation.messageLocalId == message.localId &&
                operation.cmid == message.cmid &&
                operation.chatId == message.chatId &&
                operation.payload == message.text &&
                message.payloadDigest == VoiceMediaPreparationContractV1.payloadDigest(payload) &&
                operation.threadScope == message.threadScope &&
                operation.createdAt == message.createdAt
        ) { "Voice message and preparation operation immutable facts must agree" }
        // The operationId, cmid and message localId are derived from the chat, the thread scope
        // and the payload. The same voice payload in the same scope therefore always maps to the
        // same rows, and that is what makes a repeated call a replay.
        val identity = VoiceMediaPreparationContractV1.commandIdentity(
            chatId = message.chatId,
            threadScope = message.threadScope,
            payload = payload
        )
        require(
            identity.operationId == operation.operationId &&
                identity.cmid == operation.cmid &&
                identity.messageLocalId == message.localId
        ) { "Voice media preparation identity was not derived from its canonical payload" }

        // Same replay logic as enqueueIdempotent, but with the voice identity comparison.
        val existingMessage = messageByLocalId(message.localId)
        val existingOperation = outboxByOperationId(operation.operationId)
        if (existingMessage != null || existingOperation != null) {
            check(existingMessage != null && existingOperation != null) {
                "Voice media replay found a partial message/outbox identity"
            }
            // This comparison includes text and payloadDigest but not createdAt, so a replay with
            // a different creation time still counts as the same message.
            check(hasSameVoiceMediaIdentity(existingMessage, message)) {
                "Voice media replay changed immutable message facts"
            }
            check(hasSameVoiceMediaIdentity(existingOperation, operation)) {
                "Voice media replay changed immutable Outbox facts"
            }
            return IdempotentMessageEnqueue(existingMessage, inserted = false)
        }
        // As in enqueueIdempotent, a missing or deleted conversation only blocks the first insert.
        check(sendableConversationExists(message.chatId)) {
            "Voice media target conversation is missing"
        }

        return IdempotentMessageEnqueue(
            enqueueVoiceMediaFailure(message, operation),
            inserted = true
        )
    }

    /**
     * Mirrors enqueue, but previews a fixed label instead of the message text, which for voice
     * messages equals the raw operation payload.
     */
    @Transaction
    protected open suspend fun enqueueVoiceMediaFailure(
        message: MessageEntity,
        operation: OutboxOperationEntity
    ): MessageEntity {
        val sequenced = message.copy(localSequence = nextLocalSequence(message.chatId))
        insertMessage(sequenced)
        val boundOperation = operation.copy(messageLocalId = sequenced.localId)
        insertOutbox(boundOperation)
        updateConversationForLocalMessage(
            chatId = sequenced.chatId,
            preview = "Voice message",
            activityAt = sequenced.createdAt,
            localId = sequenced.localId
        )
        return sequenced
    }

    /**
     * Ignores sequence, delivery state, server fields and text, so a message that has progressed
     * since the first enqueue still matches.
     */
    private fun hasSameEnqueueIdentity(
        existing: MessageEntity,
        candidate: MessageEntity
    ): Boolean = existing.localId == candidate.localId &&
        existing.cmid == candidate.cmid &&
        existing.chatId == candidate.chatId &&
        existing.senderId == candidate.senderId &&
        existing.type == candidate.type &&
        existing.createdAt == candidate.createdAt &&
        existing.threadScope == candidate.threadScope &&
        existing.isOutgoing == candidate.isOutgoing

    /**
     * Compares payload and createdAt, but not state, attempts, lease or error fields, which change
     * as the operation runs.
     */
    private fun hasSameEnqueueIdentity(
        existing: OutboxOperationEntity,
        candidate: OutboxOperationEntity
    ): Boolean = existing.operationId == candidate.operationId &&
        existing.cmid == candidate.cmid &&
        existing.messageLocalId == candidate.messageLocalId &&
        existing.chatId == candidate.chatId &&
        existing.operationKind == candidate.operationKind &&
        existing.payload == candidate.payload &&
        existing.securityEpoch == candidate.securityEpoch &&
        existing.routeKind == candidate.routeKind &&
        existing.threadScope == candidate.threadScope &&
        existing.createdAt == candidate.createdAt

    /**
     * Includes text and payloadDigest, since both come from the voice payload, but leaves out
     * createdAt and delivery state.
     */
    private fun hasSameVoiceMediaIdentity(
        existing: MessageEntity,
        candidate: MessageEntity
    ): Boolean = existing.localId == candidate.localId &&
        existing.cmid == candidate.cmid &&
        existing.chatId == candidate.chatId &&
        existing.senderId == candidate.senderId &&
        existing.type == candidate.type &&
        existing.text == candidate.text &&
        existing.payloadDigest == candidate.payloadDigest &&
        existing.threadScope == candidate.threadScope &&
        existing.isOutgoing == candidate.isOutgoing

    /**
     * Same fields as the enqueue comparison except createdAt.
     */
    private fun hasSameVoiceMediaIdentity(
        existing: OutboxOperationEntity,
        candidate: OutboxOperationEntity
    ): Boolean = existing.operationId == candidate.operationId &&
        existing.cmid == candidate.cmid &&
        existing.messageLocalId == candidate.messageLocalId &&
        existing.chatId == candidate.chatId &&
        existing.operationKind == candidate.operationKind &&
        existing.payload == candidate.payload &&
        existing.securityEpoch == candidate.securityEpoch &&
        existing.routeKind == candidate.routeKind &&
        existing.threadScope == candidate.threadScope

    /**
     * An empty threadScope selects failed rows of the given chat. A non-empty threadScope instead
     * selects failed rows with a null chatId, and neither the chatId argument nor the scope value
     * is compared. IS 1 also excludes a null policy version. Returns at most 101 rows, with the
     * oldest update first and operationId breaking ties, and Room re-emits the list when the
     * outbox table changes.
     */
    @Query("""
        SELECT * FROM outbox
        WHERE state = 'FAILED'
            AND cmid IS NOT NULL
            AND operationKind = 'SEND_TDLIGHT_MESSAGE_V3'
            AND failurePolicyVersion IS 1
            AND ((chatId = :chatId AND :threadScope = '') OR (chatId IS NULL AND :threadScope != ''))
        ORDER BY updatedAt ASC, operationId ASC
        LIMIT 101
    """)
    abstract fun observeFailedMessageSends(
        chatId: Long,
        threadScope: String = ""
    ): Flow<List<OutboxOperationEntity>>

    /**
     * Same scope rule and ordering as observeFailedMessageSends, limited to local-only voice
     * preparation failures.
     */
    @Query("""
        SELECT * FROM outbox
        WHERE state = 'FAILED'
            AND cmid IS NOT NULL
            AND operationKind = 'PREPARE_VOICE_MEDIA_V1'
            AND routeKind = 'LOCAL_ONLY'
            AND failurePolicyVersion IS 1
            AND ((chatId = :chatId AND :threadScope = '') OR (chatId IS NULL AND :threadScope != ''))
        ORDER BY updatedAt ASC, operationId ASC
        LIMIT 101
    """)
    abstract fun observeFailedVoiceMediaPreparations(
        chatId: Long,
        threadScope: String = ""
    ): Flow<List<OutboxOperationEntity>>

    /**
     * A positive chatId matches rows of that chat, and zero or a negative value matches rows with
     * a null chatId. LIMIT 2 is enough for a caller to tell that more than one row matched.
     */
    @Query("""
        SELECT * FROM outbox
        WHERE messageLocalId = :messageLocalId
            AND state = 'FAILED'
            AND cmid IS NOT NULL
            AND operationKind = 'SEND_TDLIGHT_MESSAGE_V3'
            AND routeKind = 'TDLIGHT_TLS_DIRECT'
            AND ((chatId = :chatId AND :chatId > 0) OR (chatId IS NULL AND :chatId <= 0))
        ORDER BY operationId ASC
        LIMIT 2
    """)
    abstract suspend fun failedMessageSendCandidates(
        chatId: Long,
        messageLocalId: String
    ): List<OutboxOperationEntity>

    /**
     * Same scope rule and LIMIT 2 as failedMessageSendCandidates, for failed voice preparations.
     */
    @Query("""
        SELECT * FROM outbox
        WHERE messageLocalId = :messageLocalId
            AND state = 'FAILED'
            AND cmid IS NOT NULL
            AND operationKind = 'PREPARE_VOICE_MEDIA_V1'
            AND routeKind = 'LOCAL_ONLY'
            AND ((chatId = :chatId AND :chatId > 0) OR (chatId IS NULL AND :chatId <= 0))
        ORDER BY operationId ASC
        LIMIT 2
    """)
    abstract suspend fun failedVoiceMediaPreparationCandidates(
        chatId: Long,
        messageLocalId: String
    ): List<OutboxOperationEntity>

    /**
     * Compare-and-set: the row is requeued only if its error code, class and policy version still
     * equal the values the caller read, and the changed-row count is returned. attemptCount is
     * left as it is. chatId = :chatId never matches a null chatId.
     */
    @Query("""
        UPDATE outbox
        SET state = 'QUEUED',
            leaseOwner = NULL,
            leaseExpiresAt = NULL,
            lastErrorCode = NULL,
            failureClass = 'NONE',
            nextAttemptAt = 0,
            updatedAt = :updatedAt
        WHERE operationId = :operationId
            AND cmid = :cmid
            AND messageLocalId = :messageLocalId
            AND chatId = :chatId
            AND state = 'FAILED'
            AND lastErrorCode = :expectedErrorCode
            AND failureClass = :expectedFailureClass
            AND failurePolicyVersion = :expectedFailurePolicyVersion
    """)
    abstract suspend fun requeueFailedMessageOutbox(
        operationId: String,
        cmid: String,
        messageLocalId: String,
        chatId: Long,
        expectedErrorCode: String,
        expectedFailureClass: String,
        expectedFailurePolicyVersion: Int,
        updatedAt: Long
    ): Int

    /**
     * Returns the operation that was requeued, or null when there is no single failed send, the
     * retry policy does not allow a user retry, or the row changed before the update.
     */
    @Transaction
    open suspend fun retryFailedMessageSend(
        chatId: Long,
        messageLocalId: String,
        updatedAt: Long
    ): OutboxOperationEntity? {
        // Requires a positive chatId, so only chat-bound operations can be retried here, never
        // null-chat ones.
        require(chatId > 0L && messageLocalId.isNotBlank() && updatedAt > 0L) {
            "Failed message retry identity is invalid"
        }
        val candidates = failedMessageSendCandidates(chatId, messageLocalId)
        // Two candidates from the LIMIT 2 query throw instead of picking one of them.
        check(candidates.size <= 1) { "A failed message matched multiple Outbox operations" }
        val candidate = candidates.singleOrNull() ?: return null
        // MessageRetryPolicyV1 decides from the row's state, failure data, attempt count and
        // lease. Any result other than USER_RETRY_ALLOWED ends with null and writes nothing.
        if (
            MessageRetryPolicyV1.disposition(
                candidate.state,
                candidate.failureClass,
                candidate.failurePolicyVersion,
                candidate.lastErrorCode,
                candidate.attemptCount,
                candidate.leaseOwner,
                candidate.leaseExpiresAt
            ) != MessageRetryDisposition.USER_RETRY_ALLOWED
        ) {
            return null
        }
        // Throws if the allowed candidate has no error code, because the compare-and-set below
        // matches on it.
        val expectedErrorCode = requireNotNull(candidate.lastErrorCode)
        // Any count other than 1 means the guarded fields no longer match, and null is returned
        // before the message row is touched.
        if (
            requeueFailedMessageOutbox(
                candidate.operationId,
                candidate.cmid,
                candidate.messageLocalId,
                candidate.chatId,
                expectedErrorCode,
                candidate.failureClass,
                candidate.failurePolicyVersion,
                updatedAt
            ) != 1
        ) {
            return null
        }
        // Once the outbox row is requeued, exactly one FAILED outgoing, unedited, unrecalled
        // message must move too. Otherwise the exception rolls back the outbox change.
        check(requeueFailedMessage(candidate.messageLocalId, candidate.cmid, candidate.chatId) == 1) {
            "Expected exactly one failed optimistic message to requeue"
        }
        // The returned entity is the snapshot read before the update, so its state and error
        // fields still show the failed values.
        return candidate
    }

    /**
     * Reclassifies a failed voice preparation without changing its state. The row must still have
     * the attempt count, updatedAt, error code, class and policy version the caller read, so a
     * concurrent change makes this return 0.
     */
    @Query("""
        UPDATE outbox
        SET lastErrorCode = :newErrorCode,
            failureClass = :newFailureClass,
            updatedAt = :updatedAt
        WHERE operationId = :operationId
            AND cmid = :cmid
            AND messageLocalId = :messageLocalId
            AND chatId = :chatId
            AND state = 'FAILED'
            AND operationKind = 'PREPARE_VOICE_MEDIA_V1'
            AND routeKind = 'LOCAL_ONLY'
            AND attemptCount = :expectedAttemptCount
            AND updatedAt = :expectedUpdatedAt
            AND lastErrorCode = :expectedErrorCode
            AND failureClass = :expectedFailureClass
            AND failurePolicyVersion = :expectedFailurePolicyVersion
    """)
    abstract suspend fun updateVoiceMediaPreparationFailure(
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
        updatedAt: Long
    ): Int

    /**
     * This moves the message only from QUEUED or RETRY_WAIT. Edited or recalled messages are never
     * touched.
     */
    @Query("""
        UPDATE messages
        SET deliveryState = 'SENDING'
        WHERE localId = :messageLocalId
            AND cmid = :cmid
            AND chatId = :chatId
            AND deliveryState IN ('QUEUED', 'RETRY_WAIT')
            AND isOutgoing = 1
            AND editedAt IS NULL
            AND recalled = 0
    """)
    abstract suspend fun markMessageSending(
        messageLocalId: String,
        cmid: String,
        chatId: Long
    ): Int

    /**
     * Matches only a FAILED message, and is used by retryFailedMessageSend after its outbox row
     * has been requeued.
     */
    @Query("""
        UPDATE messages
        SET deliveryState = 'SENDING'
        WHERE localId = :messageLocalId
            AND cmid = :cmid
            AND chatId = :chatId
            AND deliveryState = 'FAILED'
            AND isOutgoing = 1
            AND editedAt IS NULL
            AND recalled = 0
    """)
    abstract suspend fun requeueFailedMessage(
        messageLocalId: String,
        cmid: String,
        chatId: Long
    ): Int

    /**
     * Only a SENDING message changes, so scheduleSendRetry may match zero rows if the message has
     * moved on.
     */
    @Query("""
        UPDATE messages
        SET deliveryState = 'RETRY_WAIT'
        WHERE localId = :messageLocalId
            AND cmid = :cmid
            AND chatId = :chatId
            AND deliveryState = 'SENDING'
            AND isOutgoing = 1
            AND editedAt IS NULL
            AND recalled = 0
    """)
    abstract suspend fun markMessageRetryWait(
        messageLocalId: String,
        cmid: String,
        chatId: Long
    ): Int

    /**
     * Applies the server's values once: chatIdx and serverTime must still be null, so a second
     * acknowledgement changes nothing. A digest that is already set must equal the new one, and a
     * differing digest also gives 0.
     */
    @Query("""
        UPDATE messages
        SET messageId = :messageId,
            chatIdx = :chatIdx,
            serverTime = :serverTime,
            payloadDigest = :payloadDigest,
            deliveryState = 'SENT'
        WHERE localId = :messageLocalId
            AND cmid = :cmid
            AND chatId = :chatId
            AND deliveryState = 'SENDING'
            AND isOutgoing = 1
            AND editedAt IS NULL
            AND recalled = 0
            AND chatIdx IS NULL
            AND serverTime IS NULL
            AND (payloadDigest IS NULL OR payloadDigest = :payloadDigest)
    """)
    abstract suspend fun acknowledgeSendingMessage(
        messageLocalId: String,
        cmid: String,
        chatId: Long,
        messageId: Long,
        chatIdx: Long,
        serverTime: Long,
        payloadDigest: String
    ): Int

    /**
     * Only SENDING messages fail here. A message in any other state is left alone and the result
     * is 0.
     */
    @Query("""
        UPDATE messages
        SET deliveryState = 'FAILED'
        WHERE localId = :messageLocalId
            AND cmid = :cmid
            AND chatId = :chatId
            AND deliveryState = 'SENDING'
            AND isOutgoing = 1
            AND editedAt IS NULL
            AND recalled = 0
    """)
    abstract suspend fun failSendingMessage(
        messageLocalId: String,
        cmid: String,
        chatId: Long
    ): Int

    /**
     * Keyed by cmid alone and accepts SENDING or RECONCILING. Any number of rows sharing the cmid
     * could change, so callers check for exactly 1.
     */
    @Query("""
        UPDATE messages
        SET messageId = :messageId,
            chatIdx = :chatIdx,
            serverTime = :serverTime,
            payloadDigest = :payloadDigest,
            deliveryState = 'SENT'
        WHERE cmid = :cmid
            AND deliveryState IN ('SENDING', 'RECONCILING')
            AND isOutgoing = 1
            AND editedAt IS NULL
            AND recalled = 0
            AND chatIdx IS NULL
            AND serverTime IS NULL
            AND (payloadDigest IS NULL OR payloadDigest = :payloadDigest)
    """)
    abstract suspend fun acknowledgeMessage(
        cmid: String,
        messageId: Long,
        chatIdx: Long,
        serverTime: Long,
        payloadDigest: String
    ): Int

    /**
     * Also keyed only by cmid, and fails messages in SENDING or RECONCILING.
     */
    @Query("""
        UPDATE messages
        SET deliveryState = 'FAILED'
        WHERE cmid = :cmid
            AND deliveryState IN ('SENDING', 'RECONCILING')
            AND isOutgoing = 1
            AND editedAt IS NULL
            AND recalled = 0
    """)
    abstract suspend fun failMessage(
        cmid: String
    ): Int

    /**
     * A SENDING message moves back to QUEUED, and only while unedited and not recalled.
     */
    @Query("""
        UPDATE messages
        SET deliveryState = 'QUEUED'
        WHERE cmid = :cmid
            AND deliveryState = 'SENDING'
            AND isOutgoing = 1
            AND editedAt IS NULL
            AND recalled = 0
    """)
    abstract suspend fun requeueMessage(
        cmid: String
    ): Int

    /**
     * The subquery finds the chat of the SENT message carrying exactly this cmid, chatIdx and
     * serverTime. If there is none, localId = NULL matches nothing and 0 is returned. A null
     * lastConfirmedChatIdx counts as 0: for example, null with chatIdx 42 becomes 42, while 50
     * stays 50.
     */
    @Query("""
        UPDATE conversations
        SET lastMessagePreview = CASE
                WHEN lastMessageAt <= :serverTime THEN lastMessagePreview
                ELSE lastMessagePreview
            END,
            lastMessageAt = MAX(lastMessageAt, :serverTime),
            lastMessageLocalId = CASE
                WHEN lastMessageAt <= :serverTime THEN lastMessageLocalId
                ELSE lastMessageLocalId
            END,
            lastActivityAt = MAX(lastActivityAt, :serverTime),
            updatedAt = MAX(updatedAt, :serverTime),
            lastConfirmedChatIdx = MAX(COALESCE(lastConfirmedChatIdx, 0), :chatIdx)
        WHERE localId = (
            SELECT chatId FROM messages
            WHERE cmid = :cmid
                AND deliveryState = 'SENT'
                AND chatIdx = :chatIdx
                AND serverTime = :serverTime
                AND isOutgoing = 1
                AND recalled = 0
            LIMIT 1
        )
    """)
    abstract suspend fun advanceConversationForConfirmedMessage(
        cmid: String,
        chatIdx: Long,
        serverTime: Long
    ): Int

    /**
     * Both server values must be positive, or this throws. Zero updated rows are accepted, so a
     * missing conversation does not fail an acknowledgement.
     */
    private suspend fun updateConfirmedConversationProjection(cmid: String, chatIdx: Long, serverTime: Long) {
        check(chatIdx > 0L && serverTime > 0L) { "Confirmed message projection is invalid" }
        val updated = advanceConversationForConfirmedMessage(cmid, chatIdx, serverTime)
        check(updated in 0..1) { "A confirmed message matched multiple conversations" }
    }

    /**
     * Takes the lease only on a QUEUED send whose nextAttemptAt has been reached at claimedAt; the
     * message's chatId is not checked here. It returns 1 when the claim succeeded.
     */
    @Query("""
        UPDATE outbox
        SET state = 'SENDING',
            leaseOwner = :leaseOwner,
            leaseExpiresAt = :leaseExpiresAt,
            updatedAt = :claimedAt
        WHERE operationId = :operationId
            AND cmid = :cmid
            AND messageLocalId = :messageLocalId
            AND state = 'QUEUED'
            AND nextAttemptAt <= :claimedAt
            AND operationKind = 'SEND_TDLIGHT_MESSAGE_V3'
            AND routeKind = 'TDLIGHT_TLS_DIRECT'
    """)
    abstract suspend fun claimSendOutbox(
        operationId: String,
        cmid: String,
        messageLocalId: String,
        leaseOwner: String,
        leaseExpiresAt: Long,
        claimedAt: Long
    ): Int

    /**
     * The caller must still hold an unexpired lease: IS compares the owner so that null equals
     * null, and the lease must end strictly after updatedAt. For example, leaseExpiresAt 1000 with
     * updatedAt 1000 matches nothing. The update increments attemptCount and releases the lease.
     */
    @Query("""
        UPDATE outbox
        SET state = 'RETRY_WAIT',
            attemptCount = attemptCount + 1,
            leaseOwner = NULL,
            leaseExpiresAt = NULL,
            nextAttemptAt = :nextAttemptAt,
            lastErrorCode = :errorCode,
            updatedAt = :updatedAt
        WHERE operationId = :operationId
            AND cmid = :cmid
            AND state = 'SENDING'
            AND operationKind = 'SEND_TDLIGHT_MESSAGE_V3'
            AND routeKind = 'TDLIGHT_TLS_DIRECT'
            AND leaseOwner IS :leaseOwner
            AND leaseExpiresAt IS NOT NULL
            AND leaseExpiresAt > :updatedAt
            AND nextAttemptAt <= :updatedAt
    """)
    abstract suspend fun retrySendOutbox(
        operationId: String,
        cmid: String,
        leaseOwner: String,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long
    ): Int

    /**
     * Keeps the row SENDING and the lease held, but counts an attempt and moves nextAttemptAt.
     * Because nextAttemptAt must already have been reached, a second call before the new time
     * matches nothing.
     */
    @Query("""
        UPDATE outbox
        SET attemptCount = attemptCount + 1,
            lastErrorCode = :errorCode,
            nextAttemptAt = :nextAttemptAt,
            updatedAt = :updatedAt
        WHERE operationId = :operationId
            AND cmid = :cmid
            AND state = 'SENDING'
            AND operationKind = 'SEND_TDLIGHT_MESSAGE_V3'
            AND routeKind = 'TDLIGHT_TLS_DIRECT'
            AND leaseOwner IS :leaseOwner
            AND leaseExpiresAt IS NOT NULL
            AND leaseExpiresAt > :updatedAt
            AND nextAttemptAt <= :updatedAt
    """)
    abstract suspend fun markSendResultUnknown(
        operationId: String,
        cmid: String,
        leaseOwner: String,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long
    ): Int

    /**
     * Completes the send only for the current unexpired lease holder. failureClass and
     * failurePolicyVersion are not reset.
     */
    @Query("""
        UPDATE outbox
        SET state = 'DONE',
            leaseOwner = NULL,
            leaseExpiresAt = NULL,
            lastErrorCode = NULL,
            nextAttemptAt = 0,
            updatedAt = :updatedAt
        WHERE operationId = :operationId
            AND cmid = :cmid
            AND state = 'SENDING'
            AND operationKind = 'SEND_TDLIGHT_MESSAGE_V3'
            AND routeKind = 'TDLIGHT_TLS_DIRECT'
            AND leaseOwner IS :leaseOwner
            AND leaseExpiresAt IS NOT NULL
            AND leaseExpiresAt > :updatedAt
    """)
    abstract suspend fun acknowledgeSendingOutbox(
        operationId: String,
        cmid: String,
        leaseOwner: String,
        updatedAt: Long
    ): Int

    /**
     * Not lease-guarded and not filtered by operationKind: it closes every SENDING or RECONCILING
     * outbox row with this cmid.
     */
    @Query("""
        UPDATE outbox
        SET state = 'DONE',
            leaseOwner = NULL,
            leaseExpiresAt = NULL,
            lastErrorCode = NULL,
            nextAttemptAt = 0,
            updatedAt = :updatedAt
        WHERE cmid = :cmid
            AND state IN ('SENDING', 'RECONCILING')
    """)
    abstract suspend fun acknowledgeOutbox(
        cmid: String,
        updatedAt: Long
    ): Int

    /**
     * The code must be 1 to 128 bytes as encoded, not characters. Otherwise no row changes and
     * rejectSend returns false.
     */
    @Query("""
        UPDATE outbox
        SET state = 'FAILED',
            leaseOwner = NULL,
            leaseExpiresAt = NULL,
            lastErrorCode = :rejectionCode,
            failureClass = 'PERMANENT',
            failurePolicyVersion = 1,
            updatedAt = :updatedAt
        WHERE operationId = :operationId
            AND cmid = :cmid
            AND state = 'SENDING'
            AND operationKind = 'SEND_TDLIGHT_MESSAGE_V3'
            AND routeKind = 'TDLIGHT_TLS_DIRECT'
            AND leaseOwner IS :leaseOwner
            AND leaseExpiresAt IS NOT NULL
            AND leaseExpiresAt > :updatedAt
            AND length(CAST(:rejectionCode AS BLOB)) BETWEEN 1 AND 16
    """)
    /**
     * Sets failureClass PERMANENT and policy version 1 whatever the row held before, and leaves
     * attemptCount and nextAttemptAt unchanged.
     */
    abstract suspend fun failSendingOutbox(
        operationId: String,
        cmid: String,
        leaseOwner: String,
        rejectionCode: String,
        updatedAt: Long
    ): Int

    /**
     * Returns false without touching the message when the claim fails. On success the outbox row
     * is leased, and the message moves to SENDING if it was QUEUED or RETRY_WAIT.
     */
    @Transaction
    open suspend fun beginSend(
        operationId: String,
        cmid: String,
        messageLocalId: String,
        chatId: Long,
        leaseOwner: String,
        leaseExpiresAt: Long,
        claimedAt: Long
    ): Boolean {
        if (claimSendOutbox(operationId, cmid, messageLocalId, leaseOwner, leaseExpiresAt, claimedAt) != 1) {
            return false
        }
        // Zero is allowed: the claim already holds the outbox row even if the message has left
        // QUEUED and RETRY_WAIT.
        val messagesUpdated = markMessageSending(messageLocalId, cmid, chatId)
        // More than one matched message throws, which also undoes the claim.
        check(messagesUpdated in 0..1) { "A send operation matched multiple optimistic messages" }
        return true
    }

    /**
     * Returns false when the lease guard in retrySendOutbox rejects the update. Otherwise the
     * outbox row waits for nextAttemptAt and the message goes to RETRY_WAIT.
     */
    @Transaction
    open suspend fun scheduleSendRetry(
        operationId: String,
        cmid: String,
        messageLocalId: String,
        chatId: Long,
        leaseOwner: String,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long
    ): Boolean {
        if (
            retrySendOutbox(
                operationId,
                cmid,
                leaseOwner,
                nextAttemptAt,
                errorCode,
                updatedAt
            ) != 1
        ) {
            return false
        }
        // Zero is accepted, as in beginSend. The outbox change stands even if the message is no
        // longer SENDING.
        val messagesUpdated = markMessageRetryWait(messageLocalId, cmid, chatId)
        check(messagesUpdated in 0..1) { "A send retry matched multiple optimistic messages" }
        return true
    }

    @Transaction
    open suspend fun acknowledgeSend(
        operationId: String,
        cmid: String,
        messageLocalId: String,
        chatId: Long,
        leaseOwner: String,
        messageId: Long,
        chatIdx: Long,
        serverTime: Long,
        payloadDigest: String,
        updatedAt: Long
    ): Boolean {
        // The outbox lease is checked first. Without it the message must not be marked DELIVERED.
        if (acknowledgeSendingOutbox(operationId, cmid, leaseOwner, updatedAt) != 1) {
            return false
        }
        // Unlike the retry and reject paths, the message must change exactly once here. A message
        // that is not SENDING, or that is already acknowledged, throws and rolls back the outbox
        // completion.
        check(
            acknowledgeSendingMessage(
                messageLocalId = messageLocalId,
                cmid = cmid,
                chatId = chatId,
                messageId = messageId,
                chatIdx = chatIdx,
                serverTime = serverTime,
                payloadDigest = payloadDigest
            ) == 1
        ) { "Expected exactly one optimistic message for send acknowledgement" }
        // Runs only after the message holds the server chatIdx and serverTime, because the
        // projection query finds the chat through those values.
        updateConfirmedConversationProjection(cmid, chatIdx, serverTime)
        return true
    }

    /**
     * Returns false when the lease guard rejects the update or the rejection code's length falls
     * outside the query's bound. Otherwise the operation is failed permanently and a SENDING
     * message is failed.
     */
    @Transaction
    open suspend fun rejectSend(
        operationId: String,
        cmid: String,
        messageLocalId: String,
        chatId: Long,
        leaseOwner: String,
        rejectionCode: String,
        updatedAt: Long
    ): Boolean {
        if (failSendingOutbox(operationId, cmid, leaseOwner, rejectionCode, updatedAt) != 1) {
            return false
        }
        val messagesUpdated = failSendingMessage(messageLocalId, cmid, chatId)
        // Zero is allowed: the outbox row is failed even if its message is no longer SENDING.
        check(messagesUpdated in 0..1) { "A rejected send matched multiple optimistic messages" }
        return true
    }

    /**
     * The reconciling operation is closed only while its message is still SENDING or RECONCILING.
     */
    @Query("""
        UPDATE outbox
        SET state = 'DONE',
            leaseOwner = NULL,
            leaseExpiresAt = NULL,
            lastErrorCode = NULL,
            nextAttemptAt = 0,
            failureClass = 'NONE',
            failurePolicyVersion = 1,
            updatedAt = :updatedAt
        WHERE operationId = :operationId
            AND cmid = :cmid
            AND operationKind = 'RECONCILE_TDLIGHT_MESSAGE_V3'
            AND routeKind = 'TDLIGHT_TLS_DIRECT'
            AND state = 'SENDING'
            AND leaseOwner IS :leaseOwner
            AND leaseExpiresAt IS NOT NULL
            AND leaseExpiresAt > :updatedAt
            AND EXISTS (
                SELECT 1 FROM messages
                WHERE messages.localId = outbox.messageLocalId
                    AND messages.cmid = outbox.cmid
                    AND messages.chatId = outbox.chatId
                    AND messages.deliveryState IN ('SENDING', 'RECONCILING')
            )
    """)
    /**
     * Acts on reconcile operations that are still SENDING under an unexpired lease. It does not
     * change the message row itself.
     */
    abstract suspend fun acknowledgeReconciledOutbox(
        operationId: String,
        cmid: String,
        leaseOwner: String,
        updatedAt: Long
    ): Int

    /**
     * A send operation in RECONCILING goes back to QUEUED with nextAttemptAt set to updatedAt, so
     * claimSendOutbox can claim it at any claimedAt at or after that time.
     */
    @Query("""
        UPDATE outbox
        SET state = 'QUEUED',
            leaseOwner = NULL,
            leaseExpiresAt = NULL,
            lastErrorCode = NULL,
            failureClass = 'NONE',
            failurePolicyVersion = 1,
            nextAttemptAt = :updatedAt,
            updatedAt = :updatedAt
        WHERE operationId = :operationId
            AND cmid = :cmid
            AND operationKind = 'SEND_TDLIGHT_MESSAGE_V3'
            AND routeKind = 'TDLIGHT_TLS_DIRECT'
            AND state = 'RECONCILING'
            AND leaseOwner IS :leaseOwner
            AND leaseExpiresAt IS NOT NULL
            AND leaseExpiresAt > :updatedAt
    """)
    abstract suspend fun requeueReconciledOutbox(
        operationId: String,
        cmid: String,
        leaseOwner: String,
        updatedAt: Long
    ): Int

    /**
     * Accepts SENDING or RECONCILING reconcile operations under the lease. The rejection code's
     * encoded byte length must be from 1 to 16, so an empty code never matches.
     */
    @Query("""
        UPDATE outbox
        SET state = 'FAILED',
            leaseOwner = NULL,
            leaseExpiresAt = NULL,
            lastErrorCode = :rejectionCode,
            failureClass = 'PERMANENT',
            failurePolicyVersion = 1,
            updatedAt = :updatedAt
        WHERE operationId = :operationId
            AND cmid = :cmid
            AND operationKind = 'RECONCILE_TDLIGHT_MESSAGE_V3'
            AND routeKind = 'TDLIGHT_TLS_DIRECT'
            AND state IN ('SENDING', 'RECONCILING')
            AND leaseOwner IS :leaseOwner
            AND leaseExpiresAt IS NOT NULL
            AND leaseExpiresAt > :updatedAt
            AND length(CAST(:rejectionCode AS BLOB)) BETWEEN 1 AND 16
    """)
    abstract suspend fun failReconciledOutbox(
        operationId: String,
        cmid: String,
        leaseOwner: String,
        rejectionCode: String,
        updatedAt: Long
    ): Int

    /**
     * Not lease-guarded. The message is updated first and the outbox second, and both must change
     * exactly one row; otherwise the exception rolls back both. Matching is by cmid alone.
     */
    @Transaction
    open suspend fun acknowledge(
        cmid: String,
        messageId: Long,
        chatIdx: Long,
        serverTime: Long,
        payloadDigest: String,
        updatedAt: Long
    ) {
        // Throws if the message is already SENT, edited or recalled, so a duplicate
        // acknowledgement fails rather than passing silently.
        check(acknowledgeMessage(cmid, messageId, chatIdx, serverTime, payloadDigest) == 1) {
            "Expected exactly one local message for acknowledgement"
        }
        check(acknowledgeOutbox(cmid, updatedAt) == 1) {
            "Expected an active send or reconciliation outbox operation"
        }
        updateConfirmedConversationProjection(cmid, chatIdx, serverTime)
    }

    @Transaction
    open suspend fun acknowledgeReconciliation(
        operationId: String,
        cmid: String,
        leaseOwner: String,
        messageId: Long,
        chatIdx: Long,
        serverTime: Long,
        payloadDigest: String,
        updatedAt: Long
    ): Boolean {
        // The lease on the reconcile operation is checked before the message is touched. False
        // means this caller no longer holds it.
        if (acknowledgeReconciledOutbox(operationId, cmid, leaseOwner, updatedAt) != 1) {
            return false
        }
        // Exactly one SENDING or RECONCILING message with the cmid must take the server values.
        // Otherwise the reconcile completion is rolled back.
        check(acknowledgeMessage(cmid, messageId, chatIdx, serverTime, payloadDigest) == 1) {
            "Expected exactly one local message for reconciliation acknowledgement"
        }
        updateConfirmedConversationProjection(cmid, chatIdx, serverTime)
        return true
    }

    /**
     * Returns false if the lease guard rejects the requeue. Otherwise the send becomes claimable
     * again and its message returns to QUEUED.
     */
    @Transaction
    open suspend fun requeueAfterAuthoritativeNotCommitted(
        operationId: String,
        cmid: String,
        leaseOwner: String,
        updatedAt: Long
    ): Boolean {
        require(updatedAt > 0L) { "Outbox reconciliation time must be positive" }
        if (requeueReconciledOutbox(operationId, cmid, leaseOwner, updatedAt) != 1) {
            return false
        }
        // requeueMessage matches only a SENDING message, so a message in RECONCILING makes this
        // throw and undoes the outbox requeue.
        check(requeueMessage(cmid) == 1) { "Expected one local message to requeue after reconciliation" }
        return true
    }

    @Transaction
    open suspend fun rejectReconciliation(
        operationId: String,
        cmid: String,
        leaseOwner: String,
        rejectionCode: String,
        updatedAt: Long
    ): Boolean {
        // A blank code is refused here. An empty one would also fail the byte-length guard in the
        // query, but it would only give false there instead of throwing.
        require(rejectionCode.isNotBlank() && updatedAt > 0L) { "Outbox rejection is invalid" }
        if (failReconciledOutbox(operationId, cmid, leaseOwner, rejectionCode, updatedAt) != 1) {
            return false
        }
        // failMessage accepts SENDING or RECONCILING messages with the cmid, and anything other
        // than one changed row throws and rolls back the outbox failure.
        check(failMessage(cmid) == 1) { "Expected one local message to fail after reconciliation" }
        return true
    }

    /**
     * Returns null when no row has this operationId. Both idempotent enqueue paths use it to
     * detect replays.
     */
    @Query("SELECT * FROM outbox WHERE operationId = :operationId LIMIT 1")
    abstract suspend fun outboxByOperationId(operationId: String): OutboxOperationEntity?
}
