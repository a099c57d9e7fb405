package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity
import tech.pelmevex.matrixxchat.core.model.MessageRetryDisposition
import tech.pelmevex.matrixxchat.core.model.MessageRetryPolicyV1
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPayloadV1
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPreparationContractV1

/**
 * Retry is offered only for a failed outgoing message with a cmid and exactly one matching outbox
 * operation; zero or several candidates give NOT_AVAILABLE.
 */
fun MessageEntity.retryDisposition(
    candidates: List<OutboxOperationEntity>,
): MessageRetryDisposition =
    if (deliveryState == "FAILED" && isOutgoing && cmid != null) {
        // Every identity field must match the message. Voice operations must also match the
        // recomputed payload digest and command identity, so an altered payload is never retried.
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
        // Any message that is not a failed outgoing one with a cmid never shows retry.
        MessageRetryDisposition.NOT_AVAILABLE
    }

private fun OutboxOperationEntity.retryDisposition(): MessageRetryDisposition =
    MessageRetryPolicyV1.disposition(
        state = state,
        failureClass = failureClass,
        failurePolicyVersion = failurePolicyVersion,
        code = lastErrorCode,
        attemptCount = attemptCount,
        leaseOwner = leaseOwner,
        leaseExpiresAt = leaseExpiresAt,
    )

/**
 * Local cancellation needs an unsent text message, not recalled and without server ids, with one
 * standard send operation in the same state. That operation must hold no lease, so one a worker
 * has claimed is not cancelled.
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
