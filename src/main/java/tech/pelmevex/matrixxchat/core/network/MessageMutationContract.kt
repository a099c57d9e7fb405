/*
 * Validates message-send and mutation-status exchanges against a fixed contract and turns valid
 * server answers into receipts and next actions. Every rule goes through contract, which throws on
 * the first failure and builds its message only then. validateSendReceipt checks the request and
 * its content digest before the receipt. validateStatus checks its request before the response,
 * and a committed status reuses the same receipt checks. afterAmbiguousTransport and afterStatus
 * then decide what the caller does next.
 */
package tech.pelmevex.matrixxchat.core.network

import tech.pelmevex.matrixxchat.core.common.sha256

object MessageMutationContract {
    private const val MAX_CMID_BYTES: Int = 128
    private const val MAX_REQUEST_ID_BYTES: Int = 128
    private const val MAX_REJECTION_CODE_BYTES: Int = 128
    /**
     * This converts server microseconds to milliseconds and is also the smallest accepted server
     * time, so the millisecond value is at least 1.
     */
    private const val MICROS_PER_MILLI: Long = 1_000L

    /**
     * The checks stop at the first failure. threadId 0 is allowed while every other id must be
     * positive, and content only needs one non-whitespace character.
     */
    fun validateSendRequest(request: MessageSendRequest) {
        contract(request.chatId > 0L) { "Message-send chat id must be positive" }
        contract(request.senderId > 0L) { "Message-send sender id must be positive" }
        contract(request.clientSendTimeMicros > 0L) { "Message-send client time must be positive" }
        contract(request.typ > 0) { "Message-send type must be positive" }
        contract(request.threadId >= 0L) { "Message-send thread id must not be negative" }
        requireCmid(request.cmid)
        contract(request.content.isNotBlank()) { "Message-send content must not be blank" }
    }

    fun validateSendReceipt(
        request: MessageSendRequest,
        response: MessageSendData,
        payloadDigest: String,
    ): ValidatedMessageReceipt {
        // The payload is checked first, so a malformed request fails even when the receipt itself
        // would pass.
        validateSendPayload(request, payloadDigest)
        return validateReceiptIdentity(
            response = response,
            chatId = request.chatId,
            cmid = request.cmid,
            expectedThreadId = request.threadId,
            payloadDigest = payloadDigest,
        )
    }

    /**
     * Validates the send request and checks that the payload digest
     * matches its content.
     */
    fun validateSendPayload(
        request: MessageSendRequest,
        payloadDigest: String,
    ) {
        validateSendRequest(request)
        requireContentDigest(request.content, payloadDigest)
    }

    /**
     * chatId and cmid are taken from the caller, not the response, so the returned receipt carries
     * the request's identifiers in both the send and the status paths.
     */
    private fun validateReceiptIdentity(
        response: MessageSendData,
        chatId: Long,
        cmid: String,
        expectedThreadId: Long,
        payloadDigest: String,
    ): ValidatedMessageReceipt {
        // The response repeats the chat index and the message id under two names each, and both
        // copies must agree and be above zero.
        contract(response.chatIdx > 0L && response.chatIdx == response.messageIndex) {
            "Message-send chat index aliases must be equal and positive"
        }
        contract(response.messageId > 0L && response.messageId == response.id) {
            "Message-send id aliases must be equal and positive"
        }
        contract(response.threadId == expectedThreadId) {
            "Message-send receipt crossed thread scope"
        }
        // For example, 1_700_000_123_456 µs becomes 1_700_000_123 ms below, while 999 would
        // truncate to 0 ms and is rejected.
        contract(response.time >= MICROS_PER_MILLI) {
            "Message-send server time must be positive Unix microseconds"
        }
        return ValidatedMessageReceipt(
            chatId = chatId,
            cmid = cmid,
            messageId = response.messageId,
            chatIdx = response.chatIdx,
            threadId = response.threadId,
            serverTimeMicros = response.time,
            serverTimeMillis = response.time / MICROS_PER_MILLI,
            payloadDigest = payloadDigest,
        )
    }

    /**
     * The status request carries only a digest, so the original content is passed in and rehashed
     * to prove the digest refers to it.
     */
    fun validateStatusRequest(request: MessageMutationStatusRequest, originalContent: String) {
        contract(request.contractVersion == MESSAGE_MUTATION_STATUS_V1) {
            "Unexpected message mutation status contract version"
        }
        contract(request.chatId > 0L) { "Message mutation status chat id must be positive" }
        requireCmid(request.cmid)
        requireContentDigest(originalContent, request.payloadDigest)
    }

    fun validateStatus(
        request: MessageMutationStatusRequest,
        response: MessageMutationStatusData,
        originalContent: String,
        expectedThreadId: Long,
    ): ValidatedMessageMutationStatus {
        validateStatusRequest(request, originalContent)
        // The status request has no thread field, so the expected thread comes from the caller and
        // is compared with a committed receipt.
        contract(expectedThreadId >= 0L) {
            "Message mutation status thread id must not be negative"
        }
        contract(response.contractVersion == MESSAGE_MUTATION_STATUS_V1) {
            "Unexpected message mutation status response version"
        }
        // chatId and cmid form the idempotency key, and a response for any other key is refused
        // before its state is read.
        contract(response.chatId == request.chatId && response.cmid == request.cmid) {
            "Message mutation status crossed its idempotency scope"
        }
        contract(response.payloadDigest == request.payloadDigest) {
            "Message mutation status payload digest conflict"
        }
        contract(isValidBoundedIdentifier(response.requestId, MAX_REQUEST_ID_BYTES)) {
            "Message mutation status request id is invalid"
        }
        // Each state allows one shape: COMMITTED needs a receipt, REJECTED needs a bounded
        // rejection code, and the other two carry neither. Only COMMITTED yields a receipt.
        val receipt = when (response.state) {
            MessageMutationStateDto.COMMITTED -> {
                contract(response.receipt != null && response.rejectionCode == null) {
                    "Committed message mutation status must contain only a receipt"
                }
                // The check above already guarantees a receipt, so requireNotNull only narrows the
                // type. The response digest equals the request's by the earlier check.
                validateReceiptIdentity(
                    response = requireNotNull(response.receipt),
                    chatId = request.chatId,
                    cmid = request.cmid,
                    expectedThreadId = expectedThreadId,
                    payloadDigest = response.payloadDigest,
                )
            }
            MessageMutationStateDto.PENDING,
            MessageMutationStateDto.NOT_COMMITTED,
            -> {
                contract(response.receipt == null && response.rejectionCode == null) {
                    "Uncommitted message mutation status must not contain a terminal result"
                }
                null
            }
            MessageMutationStateDto.REJECTED -> {
                contract(
                    response.receipt == null &&
                        isValidBoundedIdentifier(
                            response.rejectionCode,
                            MAX_REJECTION_CODE_BYTES,
                        ),
                ) {
                    "Rejected message mutation status requires a rejection code and no receipt"
                }
                null
            }
        }
        return ValidatedMessageMutationStatus(
            state = response.state,
            receipt = receipt,
            requestId = response.requestId,
            rejectionCode = response.rejectionCode,
        )
    }

    fun afterAmbiguousTransport(
        statusCapabilityEnabled: Boolean,
    ): MessageMutationNextAction = if (statusCapabilityEnabled) {
        MessageMutationNextAction.QUERY_STATUS
    } else {
        MessageMutationNextAction.PAUSE_UNTIL_STATUS_CAPABILITY
    }

    fun afterStatus(status: ValidatedMessageMutationStatus): MessageMutationNextAction =
        when (status.state) {
            MessageMutationStateDto.COMMITTED ->
                MessageMutationNextAction.APPLY_COMMITTED_RECEIPT
            MessageMutationStateDto.PENDING ->
                MessageMutationNextAction.WAIT_AND_QUERY_STATUS
            // The retry keeps the same cmid, so it stays inside the idempotency scope that
            // validateStatus enforces.
            MessageMutationStateDto.NOT_COMMITTED ->
                MessageMutationNextAction.RETRY_SAME_CMID_WITH_FRESH_SIGNATURE
            MessageMutationStateDto.REJECTED ->
                MessageMutationNextAction.FAIL_PERMANENTLY
        }

    private fun requireCmid(cmid: String) {
        // For example, "msg-1" passes, " msg-1" fails the trim check, "" fails the one-byte
        // minimum, and an embedded tab fails the control-character check.
        contract(
            cmid == cmid.trim() &&
                cmid.toByteArray(Charsets.UTF_8).size in 1..MAX_CMID_BYTES &&
                cmid.none(Char::isISOControl),
        ) {
            "Message mutation cmid must contain 1..$MAX_CMID_BYTES UTF-8 bytes without " +
                "surrounding whitespace or control characters"
        }
    }

    private fun requireDigest(payloadDigest: String) {
        contract(payloadDigest.matches(Regex("[0-9a-f]{64}"))) {
            "Message mutation payload digest must be lowercase SHA-256"
        }
    }

    private fun requireContentDigest(content: String, payloadDigest: String) {
        requireDigest(payloadDigest)
        // The format is checked first, so a malformed digest fails with the format message rather
        // than a mismatch.
        contract(payloadDigest == sha256(content)) {
            "Message-send payload digest must hash the exact UTF-8 content field"
        }
    }

    /**
     * The message lambda runs only on failure, and because the exception is an IOException it
     * travels through I/O error handling.
     */
    private fun contract(condition: Boolean, message: () -> String) {
        if (!condition) {
            throw MessageMutationContractViolationException(message())
        }
    }

    private fun isValidBoundedIdentifier(identifier: String?, maxBytes: Int): Boolean {
        if (identifier == null || identifier.isBlank() || identifier != identifier.trim()) {
            return false
        }
        val byteCount = identifier.toByteArray(Charsets.UTF_8).size
        if (byteCount !in 1..maxBytes) return false
        return identifier.none(Char::isISOControl)
    }
}
