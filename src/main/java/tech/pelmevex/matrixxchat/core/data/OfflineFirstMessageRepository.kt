/*
 * Keeps chat messages offline first: an outgoing text or voice message is written as a local
 * message row plus a matching outbox operation, and timelines and history are read from the local
 * database. A text send goes sendText → enqueueText → one write DAO call, then a best-effort
 * outbox wake-up; retry and undo follow the same store-then-notify order. Voice preparation and
 * voice retry share one mutex and persist the producer's failure result, which the retry path
 * later re-checks against the stored message. The top-level extensions decide, from a message row
 * and its outbox candidates, whether a user retry or a local send cancellation may be offered.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.pelmevex.matrixxchat.core.common.sha256
import tech.pelmevex.matrixxchat.core.database.dao.HistoryDao
import tech.pelmevex.matrixxchat.core.database.dao.MessageUndoDao
import tech.pelmevex.matrixxchat.core.database.dao.MessageWriteDao
import tech.pelmevex.matrixxchat.core.database.dao.MessageDao
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent
import tech.pelmevex.matrixxchat.core.model.Message
import tech.pelmevex.matrixxchat.core.model.MessageRetryDisposition
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPayloadV1
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPreparationContractV1
import tech.pelmevex.matrixxchat.core.model.MessageRetryPolicyV1

/**
 * Every collaborator after historyLoader is optional, and a missing one makes its operation back
 * off rather than fail. Voice preparation returns NotAvailable, cancellation NotCancellable and
 * undo ExpiredOrMissing, expiry and acknowledgement return false, and the undo flows emit a single
 * null. Text messages fall back to sender id 0 without an authenticated sender.
 */
class OfflineFirstMessageRepository(
    internal val messageDao: MessageDao,
    internal val messageWriteDao: MessageWriteDao,
    internal val historyDao: HistoryDao,
    private val historyLoader: OfflineFirstHistoryLoader,
    internal val messageUndoDao: MessageUndoDao? = null,
    private val feedbackPresentationIdAllocator: MessageFeedbackPresentationIdAllocator? = null,
    private val authenticatedSenderId: Long? = null,
    private val voiceMediaProducer: LocalVoiceMediaProducer? = null,
    private val outboxWorkNotifier: suspend () -> Unit = {},
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : MessageRepository, DurableTextOutbox {
    // A null sender id is allowed, but zero or negative ids are rejected at construction, so any
    // non-null sender id used below is positive.
    init {
        require(authenticatedSenderId == null || authenticatedSenderId > 0L) {
            "Authenticated message sender id must be positive"
        }
    }

    // Serializes voice preparation with voice retry, so their read-check-write sequences on
    // preparation rows never interleave.
    private val voiceMediaMutex = Mutex()

    // Forwards to the inherited default implementation of this overload; the request-based
    // overload further down goes to historyLoader.
    override suspend fun load(
        intent: HistoryLoadIntent,
        limit: Int,
    ): HistoryLoadResult = super.load(intent, limit)

    // Built on observeTimeline, so the same limit check and window switching apply.
    override fun observeLatest(chatId: Long, threadScope: String, limit: Int): Flow<List<Message>> =
        OfflineFirstMessageRepositoryObserveLatestFlow(observeTimeline(chatId, threadScope, limit))

    override fun observeTimeline(
        chatId: Long,
        threadScope: String,
        limit: Int,
    ): Flow<MessageTimeline> {
        // Checked when the flow is built, not when it is collected, so a bad limit fails at the
        // call site.
        require(limit > 0) { "Message timeline limit must be positive" }
        // flatMapLatest cancels the previous window's timeline flow each time the DAO emits a new
        // window, so only the newest window feeds the result.
        return historyDao.observeWindow(
            chatId = chatId,
            threadScope = threadScope,
        ).flatMapLatest { window ->
            observeTimelineWindow(
                window = window,
                messageRepository = this,
                chatId = chatId,
                threadScope = threadScope,
                limit = limit,
            )
        }
    }

    override suspend fun sendText(chatId: Long, text: String, threadScope: String): Message {
        // Surrounding whitespace is stripped before validation, so "  hi " is stored as "hi" and a
        // text of only spaces is rejected.
        val normalizedText = text.trim()
        require(normalizedText.isNotEmpty()) { "Message text cannot be blank" }

        val createdAt = nowMillis()
        // Operation id, cmid and local message id are three independent random UUIDs, and message
        // and operation share one creation timestamp.
        val command = DurableTextOutboxCommand(
            chatId = chatId,
            text = normalizedText,
            threadScope = threadScope,
            operationId = UUID.randomUUID().toString(),
            cmid = UUID.randomUUID().toString(),
            messageLocalId = UUID.randomUUID().toString(),
            createdAtMillis = createdAt,
        )
        // Only the message is returned; the receipt's operation id, cmid and inserted flag are
        // dropped here.
        return enqueueText(command).message
    }

    // Writes the message row and its SEND_MESSAGE outbox operation through one DAO call, then
    // wakes the outbox. The command is used as given: no trimming or blank check happens here,
    // unlike sendText.
    override suspend fun enqueueText(command: DurableTextOutboxCommand): DurableTextOutboxReceipt {
        // payloadDigest is the SHA-256 of the exact text that also becomes the operation payload.
        val message = MessageEntity(
            localId = command.messageLocalId,
            cmid = command.cmid,
            chatId = command.chatId,
            chatIdx = null,
            localSequence = 0L,
            senderId = authenticatedSenderId ?: 0L,
            type = "text",
            text = command.text,
            payloadDigest = command.text.sha256(),
            createdAt = command.createdAtMillis,
            deliveryState = "QUEUED",
            threadScope = command.threadScope,
            isOutgoing = true,
        )
        // Shares cmid, local message id, chat, thread scope and timestamps with the message row;
        // retryDisposition and localSendCancellationAvailable later require these fields to match.
        val operation = OutboxOperationEntity(
            operationId = command.operationId,
            cmid = command.cmid,
            messageLocalId = command.messageLocalId,
            chatId = command.chatId,
            operationKind = "SEND_MESSAGE",
            payload = command.text,
            state = "QUEUED",
            failureClass = "NONE",
            failurePolicyVersion = 1,
            threadScope = command.threadScope,
            createdAt = command.createdAtMillis,
            updatedAt = command.createdAtMillis,
        )
        // The receipt's message and inserted flag are taken from the DAO result, not from the
        // entity built above.
        val enqueued = messageWriteDao.enqueueIdempotent(message, operation)
        // The notifier runs under NonCancellable so a caller cancelled after the write still wakes
        // the outbox; any exception it throws is swallowed because the rows are already stored.
        withContext(NonCancellable) {
            try {
                outboxWorkNotifier()
            } catch (e: Exception) {
                // Notification failures are ignored; the operation is already stored.
            }
        }
        return DurableTextOutboxReceipt(
            message = enqueued.message.asExternalModel(),
            operationId = command.operationId,
            cmid = command.cmid,
            inserted = enqueued.inserted,
        )
    }

    // Runs entirely under voiceMediaMutex, argument checks included, and returns either
    // NotAvailable or PersistedFailure.
    override suspend fun prepareVoiceMessage(
        chatId: Long,
        draft: ComposerRecordingDraft,
        threadScope: String,
    ): VoiceMessagePreparationResult =
        voiceMediaMutex.withLock {
            require(chatId > 0L) { "Voice media chat id must be positive" }
            // A draft needs a non-IDLE state and a recording draft id; failing either throws
            // IllegalArgumentException.
            require(
                draft.state != ComposerRecordingState.IDLE &&
                    draft.recordingDraftId != null,
            ) { "Voice media preparation requires an active local draft" }
            // A missing producer or sender returns NotAvailable before anything is written.
            val producer = voiceMediaProducer ?: return VoiceMessagePreparationResult.NotAvailable
            val senderId = authenticatedSenderId ?: return VoiceMessagePreparationResult.NotAvailable
            val payload = VoiceMediaPayloadV1(
                localDraftId = requireNotNull(draft.recordingDraftId),
                durationMillis = draft.elapsedMillis,
            )
            // Operation id, cmid and local message id come from the contract for this chat, thread
            // and payload; the retry path recomputes them and refuses the retry when the stored
            // ids differ.
            val commandIdentity = VoiceMediaPreparationContractV1.commandIdentity(
                chatId = chatId,
                threadScope = threadScope,
                payload = payload,
            )
            val request = LocalVoiceMediaProducerRequest(
                identity = commandIdentity,
                payload = payload,
            )
            // The producer's result is what gets stored: its code and class go onto the operation
            // below.
            val failure = producer.prepareFailClosed(request)
            // positiveNow throws if the clock reports zero or less.
            val createdAt = positiveNow()
            val encodedPayload = payload.encode()
            // Message and operation carry the same encoded payload, which the retry path and
            // retryDisposition compare against each other.
            val message = MessageEntity(
                localId = commandIdentity.messageLocalId,
                cmid = commandIdentity.cmid,
                chatId = chatId,
                chatIdx = null,
                localSequence = 0L,
                senderId = senderId,
                type = "wire:3",
                text = encodedPayload,
                payloadDigest = VoiceMediaPreparationContractV1.payloadDigest(payload),
                createdAt = createdAt,
                deliveryState = "FAILED",
                threadScope = threadScope,
                isOutgoing = true,
            )
            // attemptCount starts at 1 because the producer has already been called once;
            // routeKind LOCAL_ONLY is what retryDisposition expects for this operation kind.
            val operation = OutboxOperationEntity(
                operationId = commandIdentity.operationId,
                cmid = commandIdentity.cmid,
                messageLocalId = commandIdentity.messageLocalId,
                chatId = chatId,
                operationKind = "PREPARE_VOICE_MEDIA_V1",
                payload = encodedPayload,
                state = "FAILED",
                attemptCount = 1,
                lastErrorCode = failure.code,
                failureClass = failure.failureClass.name,
                failurePolicyVersion = 1,
                routeKind = "LOCAL_ONLY",
                threadScope = threadScope,
                createdAt = createdAt,
                updatedAt = createdAt,
            )
            val enqueued = messageWriteDao.enqueueVoiceMediaPreparationFailure(message, operation)
            // Reads the operation back by id; a missing row throws, and the stored row rather than
            // the one built above feeds the retry policy.
            val persistedOperation = requireNotNull(messageWriteDao.outboxByOperationId(commandIdentity.operationId))
            val persisted = enqueued.message.asExternalModel(
                enqueued.message.retryDisposition(listOf(persistedOperation)),
            )
            // retryAvailable is true only when the policy answers USER_RETRY_ALLOWED for the
            // stored operation.
            VoiceMessagePreparationResult.PersistedFailure(
                message = persisted,
                operationId = commandIdentity.operationId,
                cmid = commandIdentity.cmid,
                retryAvailable = persistedOperation.retryDisposition() ==
                    MessageRetryDisposition.USER_RETRY_ALLOWED,
            )
        }

    // Tries the voice preparation path first, under the mutex; only when that finds no voice
    // candidate (null) does the text send retry run, and then outside the mutex.
    override suspend fun retryFailedMessage(
        chatId: Long,
        messageLocalId: String,
    ): MessageRetryResult {
        require(chatId > 0L) { "Message retry chat id must be positive" }
        require(messageLocalId.isNotBlank()) { "Message retry local id must not be blank" }
        voiceMediaMutex.withLock {
            retryFailedVoiceMediaPreparation(chatId, messageLocalId)
        }?.let { return it }

        // Checked before the DAO call, so a non-positive clock reading never reaches the store.
        val updatedAt = nowMillis().also {
            require(it > 0L) { "Message retry time must be positive" }
        }
        // A null from the DAO maps to NotRetryable, and no notification is sent.
        val retried = messageWriteDao.retryFailedMessageSend(
            chatId = chatId,
            messageLocalId = messageLocalId,
            updatedAt = updatedAt,
        ) ?: return MessageRetryResult.NotRetryable
        // Same best-effort wake-up as enqueueText, sent only after the DAO accepted the retry.
        withContext(NonCancellable) {
            try {
                outboxWorkNotifier()
            } catch (e: Exception) {
                // Notification failures are ignored; the operation is already stored.
            }
        }
        return MessageRetryResult.Queued(
            operationId = retried.operationId,
            cmid = retried.cmid,
        )
    }

    // Returns null when the message has no failed voice preparation, letting the caller try a text
    // retry; every other outcome, including a missing producer, ends here.
    private suspend fun retryFailedVoiceMediaPreparation(
        chatId: Long,
        messageLocalId: String,
    ): MessageRetryResult? {
        val candidates = messageWriteDao.failedVoiceMediaPreparationCandidates(
            chatId = chatId,
            messageLocalId = messageLocalId,
        )
        // More than one matching operation throws IllegalStateException instead of picking one.
        check(candidates.size <= 1) { "A failed voice message matched multiple preparation operations" }
        val candidate = candidates.singleOrNull() ?: return null
        val producer = voiceMediaProducer ?: return MessageRetryResult.NotRetryable
        // The stored operation must pass the retry policy before any further checks.
        if (candidate.retryDisposition() != MessageRetryDisposition.USER_RETRY_ALLOWED) {
            return MessageRetryResult.NotRetryable
        }
        // A payload that no longer decodes cannot be retried.
        val payload = VoiceMediaPayloadV1.decodeOrNull(candidate.payload)
            ?: return MessageRetryResult.NotRetryable
        val commandIdentity = VoiceMediaPreparationContractV1.commandIdentity(
            chatId = candidate.chatId,
            threadScope = candidate.threadScope,
            payload = payload,
        )
        val currentMessage = messageWriteDao.messageByLocalId(candidate.messageLocalId)
            ?: return MessageRetryResult.NotRetryable
        // The recomputed identity and the current message must both agree with the stored
        // operation; any drift in ids, type, text, digest, scope, FAILED state or direction
        // refuses the retry without calling the producer.
        if (
            commandIdentity.operationId != candidate.operationId ||
            commandIdentity.cmid != candidate.cmid ||
            commandIdentity.messageLocalId != candidate.messageLocalId ||
            currentMessage.cmid != candidate.cmid ||
            currentMessage.chatId != candidate.chatId ||
            currentMessage.type != "wire:3" ||
            currentMessage.text != candidate.payload ||
            currentMessage.payloadDigest !=
            VoiceMediaPreparationContractV1.payloadDigest(payload) ||
            currentMessage.threadScope != candidate.threadScope ||
            currentMessage.deliveryState != "FAILED" ||
            !currentMessage.isOutgoing
        ) {
            return MessageRetryResult.NotRetryable
        }

        val request = LocalVoiceMediaProducerRequest(
            identity = commandIdentity,
            payload = payload,
        )
        // The producer is called again with the same identity, and its new failure replaces the
        // stored one.
        val failure = producer.prepareFailClosed(request)
        val updatedAt = nextMediaTimestamp(candidate.updatedAt)
        // The values read above are passed as expected values along with the new error code, class
        // and timestamp; any result other than exactly one updated row is reported as
        // NotRetryable.
        val updated = messageWriteDao.updateVoiceMediaPreparationFailure(
            operationId = candidate.operationId,
            cmid = candidate.cmid,
            messageLocalId = candidate.messageLocalId,
            chatId = candidate.chatId,
            expectedAttemptCount = candidate.attemptCount,
            expectedUpdatedAt = candidate.updatedAt,
            expectedErrorCode = requireNotNull(candidate.lastErrorCode),
            expectedFailureClass = candidate.failureClass,
            expectedFailurePolicyVersion = candidate.failurePolicyVersion,
            newErrorCode = failure.code,
            newFailureClass = failure.failureClass.name,
            updatedAt = updatedAt,
        )
        if (updated != 1) return MessageRetryResult.NotRetryable
        // retryAvailable here comes from the producer's retryable flag, not from the retry policy
        // used in prepareVoiceMessage.
        return MessageRetryResult.MediaPreparationFailed(
            operationId = candidate.operationId,
            cmid = candidate.cmid,
            retryAvailable = failure.retryable,
        )
    }

    override fun observePendingMessageUndo(chatId: Long): Flow<PendingMessageUndo?> {
        require(chatId > 0L) { "Message undo chat id must be positive" }
        // Without an undo DAO the flow emits a single null and completes.
        return messageUndoDao?.observePendingAction(chatId)?.map { it?.asPendingMessageUndo() }
            ?: flowOf(null)
    }

    override fun observeMessageUndoFeedback(chatId: Long): Flow<MessageUndoFeedback?> {
        require(chatId > 0L) { "Message undo feedback chat id must be positive" }
        return messageUndoDao?.observePendingFeedback(chatId)?.map { it?.asUndoFeedback() }
            ?: flowOf(null)
    }

    // Requires both the undo DAO and the feedback allocator, though only the DAO is called;
    // without either the send is reported NotCancellable.
    override suspend fun cancelLocalMessageSend(
        chatId: Long,
        messageLocalId: String,
    ): CancelLocalMessageSendResult {
        require(chatId > 0L && messageLocalId.isNotBlank()) {
            "Local send cancellation target is invalid"
        }
        val undoDao = messageUndoDao ?: return CancelLocalMessageSendResult.NotCancellable
        if (feedbackPresentationIdAllocator == null) return CancelLocalMessageSendResult.NotCancellable

        // One timestamp serves both the cancel attempt and the pending-action window check below.
        val now = positiveNow()
        // A fresh UUID becomes the new action id; a non-null result means the cancellation was
        // stored, and it returns at once.
        undoDao.cancelLocalSend(chatId, messageLocalId, UUID.randomUUID().toString(), now).let { cancelled ->
            if (cancelled != null) return CancelLocalMessageSendResult.Cancelled(cancelled.asPendingMessageUndo())
        }
        val activeOrRecentlyExpired = undoDao.pendingActionSnapshot(chatId)
        // A refused cancel counts as PendingActionExists only inside the snapshot's window,
        // createdAt inclusive and expiresAt exclusive: with createdAt 1000 and expiresAt 6000, now
        // 5999 gives PendingActionExists and now 6000 gives NotCancellable.
        return if (
            activeOrRecentlyExpired != null &&
            now >= activeOrRecentlyExpired.createdAt &&
            now < activeOrRecentlyExpired.expiresAt
        ) {
            CancelLocalMessageSendResult.PendingActionExists
        } else {
            CancelLocalMessageSendResult.NotCancellable
        }
    }

    // The presentation id is taken from the allocator before the DAO call, so each attempt
    // consumes one even when the undo is refused.
    override suspend fun undoLocalMessageSend(actionId: String): UndoLocalMessageSendResult {
        require(actionId.isNotBlank()) { "Local send undo identity is invalid" }
        val undoDao = messageUndoDao ?: return UndoLocalMessageSendResult.ExpiredOrMissing
        val allocator = feedbackPresentationIdAllocator ?: return UndoLocalMessageSendResult.ExpiredOrMissing
        val undone = undoDao.undoLocalSend(
            actionId = actionId,
            presentationId = allocator.nextId(),
            now = positiveNow(),
        ) ?: return UndoLocalMessageSendResult.ExpiredOrMissing
        // Best-effort outbox wake-up after the stored undo, as in enqueueText.
        withContext(NonCancellable) {
            try {
                outboxWorkNotifier()
            } catch (e: Exception) {
                // Notification failures are ignored; the undo is already stored.
            }
        }
        return UndoLocalMessageSendResult.Undone(undone.asUndoFeedback())
    }

    // False when there is no undo DAO; otherwise the DAO's answer.
    override suspend fun expireLocalMessageSend(actionId: String): Boolean {
        require(actionId.isNotBlank()) { "Local send expiry identity is invalid" }
        return messageUndoDao?.expireLocalSendAction(
            actionId = actionId,
            now = positiveNow(),
        ) ?: false
    }

    // Requires a non-blank action id and a positive presentation id; false when there is no undo
    // DAO.
    override suspend fun acknowledgeMessageUndoFeedback(actionId: String, presentationId: Long): Boolean {
        require(actionId.isNotBlank() && presentationId > 0L) { "Undo feedback identity is invalid" }
        return messageUndoDao?.acknowledgeUndoFeedback(
            actionId = actionId,
            presentationId = presentationId,
            now = positiveNow(),
        ) ?: false
    }

    // Request-based loading and the gap repair below are handed to historyLoader unchanged.
    override suspend fun load(request: HistoryLoadRequest): HistoryLoadResult = historyLoader.load(request)

    override suspend fun repairGaps(
        chatId: Long,
        threadScope: String,
        viewportChatIdx: Long?,
        maximumRepairs: Int,
    ): HistoryGapRepairResult = historyLoader.repairGaps(
        chatId = chatId,
        threadScope = threadScope,
        viewportChatIdx = viewportChatIdx,
        maximumRepairs = maximumRepairs,
    )

    // Shared guard for stored action times: a clock reading of zero or less throws
    // IllegalArgumentException.
    private fun positiveNow(): Long =
        nowMillis().also { require(it > 0L) { "Message action time must be positive" } }

    // Gives a timestamp strictly after previous: for previous 1000, now 1200 gives 1200 and now
    // 900 gives 1001.
    private fun nextMediaTimestamp(previous: Long): Long {
        val now = positiveNow()
        // Long.MAX_VALUE is returned as is because adding 1 would overflow; positiveNow has
        // already run, so a bad clock still throws.
        if (previous == Long.MAX_VALUE) return Long.MAX_VALUE
        return if (now > previous) now else previous + 1L
    }
}

/**
 * Offers a retry only for a FAILED outgoing message with a cmid and exactly one outbox candidate
 * matching its local id, cmid, chat and thread scope; zero or several candidates give
 * NOT_AVAILABLE. The final answer comes from the retry policy applied to that operation.
 */
fun MessageEntity.retryDisposition(
    candidates: List<OutboxOperationEntity>,
): MessageRetryDisposition =
    if (deliveryState == "FAILED" && isOutgoing && cmid != null) {
        // Per kind, SEND_MESSAGE needs route STANDARD, type text and payload equal to the text.
        // PREPARE_VOICE_MEDIA_V1 needs route LOCAL_ONLY, type wire:3 and an equal payload that
        // decodes, matches the digest and yields the candidate's ids. Any other kind is refused.
        candidates.singleOrNull()
            ?.takeIf { candidate ->
                candidate.messageLocalId == localId &&
                    candidate.cmid == cmid &&
                    candidate.chatId == chatId &&
                    candidate.threadScope == threadScope &&
                    when (candidate.operationKind) {
                        "SEND_MESSAGE" -> candidate.routeKind == "STANDARD" &&
                            type == "text" &&
                            candidate.payload == text
                        "PREPARE_VOICE_MEDIA_V1" -> candidate.routeKind == "LOCAL_ONLY" &&
                            type == "wire:3" &&
                            candidate.payload == text &&
                            VoiceMediaPayloadV1.decodeOrNull(text)?.let { payload ->
                                payloadDigest == VoiceMediaPreparationContractV1.payloadDigest(payload) &&
                                    VoiceMediaPreparationContractV1.commandIdentity(
                                        chatId = chatId,
                                        threadScope = threadScope,
                                        payload = payload,
                                    ).let { expected ->
                                        expected.operationId == candidate.operationId &&
                                            expected.cmid == candidate.cmid &&
                                            expected.messageLocalId == localId
                                    }
                            } == true
                        else -> false
                    }
            }
            ?.retryDisposition()
            ?: MessageRetryDisposition.NOT_AVAILABLE
    } else {
        // A message that is not failed, not outgoing or lacks a cmid never offers a retry.
        MessageRetryDisposition.NOT_AVAILABLE
    }

/**
 * Passes the operation's state, failure data, attempt count and lease fields to
 * MessageRetryPolicyV1, which makes the decision.
 */
private fun OutboxOperationEntity.retryDisposition(): MessageRetryDisposition =
    MessageRetryPolicyV1.disposition(
        outboxState = state,
        failureClass = failureClass,
        failurePolicyVersion = failurePolicyVersion,
        lastErrorCode = lastErrorCode,
        attemptCount = attemptCount,
        leaseOwner = leaseOwner,
        leaseExpiresAt = leaseExpiresAt,
    )

/**
 * True only for an outgoing, non-recalled text message with no server message id, chatIdx or
 * server time, in QUEUED, RETRY_WAIT or FAILED, with a cmid. It also needs exactly one
 * SEND_MESSAGE STANDARD operation that matches its ids, chat, scope and text, shares its delivery
 * state and holds no lease.
 */
fun MessageEntity.localSendCancellationAvailable(candidates: List<OutboxOperationEntity>): Boolean =
    isOutgoing &&
        type == "text" &&
        messageId == null &&
        chatIdx == null &&
        serverTime == null &&
        !recalled &&
        deliveryState in setOf("QUEUED", "RETRY_WAIT", "FAILED") &&
        cmid != null &&
        candidates.singleOrNull()?.let { candidate ->
            candidate.messageLocalId == localId &&
                candidate.cmid == cmid &&
                candidate.chatId == chatId &&
                candidate.operationKind == "SEND_MESSAGE" &&
                candidate.routeKind == "STANDARD" &&
                candidate.state == deliveryState &&
                candidate.threadScope == threadScope &&
                candidate.payload == text &&
                candidate.leaseOwner == null &&
                candidate.leaseExpiresAt == null
        } == true
