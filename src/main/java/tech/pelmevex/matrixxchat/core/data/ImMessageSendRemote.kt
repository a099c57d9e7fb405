/*
 * Sends one outbox message through the send endpoint and sorts the outcome into Delivered,
 * Rejected or Ambiguous. First, prepareRequest checks that the candidate is a standard,
 * unversioned, outgoing message bound to the active sender and still sendable, then builds the
 * wire request. Any failure at that stage gives Rejected. Transport exceptions, nonzero envelope
 * codes and missing or invalid receipts are mapped by classifyTransportFailure,
 * classifyEnvelopeCode and the contract check. Ambiguous covers missing credentials, unclassified
 * failures and unusable receipts. Cancellation is rethrown so it still propagates.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException

import tech.pelmevex.matrixxchat.core.common.sha256
import tech.pelmevex.matrixxchat.core.network.InvalidStoredDeviceSignatureException
import tech.pelmevex.matrixxchat.core.network.MessageMutationContract
import tech.pelmevex.matrixxchat.core.network.MessageMutationContractViolationException
import tech.pelmevex.matrixxchat.core.network.MessageSendRequest
import tech.pelmevex.matrixxchat.core.network.MissingImAccessTokenException
import tech.pelmevex.matrixxchat.core.network.MissingStoredDeviceSignerException
import tech.pelmevex.matrixxchat.core.network.SignedRequestBodyTooLargeException
import tech.pelmevex.matrixxchat.core.network.httpStatusCodeOrNull

internal class ImMessageSendRemote(
    private val endpoint: MessageSendEndpoint,
    private val expectedSenderId: Long,
) : MessageSendRemote {
    /**
     * A zero or negative sender id is rejected at construction, so every prepared request carries
     * a positive senderId.
     */
    init {
        require(expectedSenderId > 0L) { "Expected message sender identity must be positive" }
    }

    override suspend fun send(candidate: OutboxSendCandidate): MessageSendAttemptResult {
        val prepared = try {
            candidate.prepareRequest(expectedSenderId = expectedSenderId)
        } catch (error: MessageMutationContractViolationException) {
            return MessageSendAttemptResult.Rejected("send_local_contract_invalid")
        } catch (error: IllegalArgumentException) {
            return MessageSendAttemptResult.Rejected("send_local_binding_invalid")
        }

        val envelope = try {
            endpoint.send(prepared.request)
        } catch (error: CancellationException) {
            throw error
        } catch (error: MissingImAccessTokenException) {
            return MessageSendAttemptResult.Ambiguous("send_local_token_unavailable_result_unknown")
        } catch (error: MissingStoredDeviceSignerException) {
            return MessageSendAttemptResult.Ambiguous("send_local_signer_unavailable_result_unknown")
        } catch (error: InvalidStoredDeviceSignatureException) {
            return MessageSendAttemptResult.Rejected("send_local_signature_invalid")
        } catch (error: SignedRequestBodyTooLargeException) {
            return MessageSendAttemptResult.Rejected("send_local_body_too_large")
        } catch (error: Exception) {
            return error.classifyTransportFailure()
        }

        // Any nonzero code is classified before the data is read. With code 0, a missing receipt
        // is Ambiguous, not Delivered.
        if (envelope.code != 0) return classifyEnvelopeCode(envelope.code)
        val response = envelope.data ?: return MessageSendAttemptResult.Ambiguous(
            "send_success_missing_receipt",
        )
        // The receipt is checked against the sent request and the digest bound during preparation.
        // A mismatch is Ambiguous rather than Delivered.
        return try {
            MessageSendAttemptResult.Delivered(
                MessageMutationContract.validateSendReceipt(
                    request = prepared.request,
                    response = response,
                    payloadDigest = prepared.payloadDigest,
                ),
            )
        } catch (error: MessageMutationContractViolationException) {
            MessageSendAttemptResult.Ambiguous("send_receipt_contract_invalid")
        }
    }
}

private const val OPERATION_SEND_MESSAGE = "SEND_MESSAGE"
private const val ROUTE_STANDARD = "STANDARD"
private const val MAX_LOCAL_IDENTIFIER_BYTES = 128
private const val MICROS_PER_MILLI = 1_000L
/**
 * Unlike status reconciliation, SENDING is not sendable here, so a message already in flight is
 * never sent again through this path.
 */
private val SENDABLE_DELIVERY_STATES = setOf("QUEUED", "RETRY_WAIT")

internal fun OutboxSendCandidate.prepareRequest(
    expectedSenderId: Long,
): PreparedMessageSend {
    require(operationKind == OPERATION_SEND_MESSAGE) { "Only message sends can use the send endpoint" }
    require(routeKind == ROUTE_STANDARD && securityEpoch == null) {
        "Only standard unversioned messages can use the legacy send endpoint"
    }
    require(
        operationId.isValidLocalIdentifier() &&
            messageLocalId.isValidLocalIdentifier(),
    ) { "Outbox send identity is invalid" }
    require(attemptCount >= 0) { "Outbox send attempt count is invalid" }
    // The bound sender must equal the account this remote was built for, so a message queued under
    // another sender id is rejected.
    require(boundSenderId == expectedSenderId) { "Outbox sender conflicts with the active account" }
    require(
        boundMessageType != null &&
            boundCreatedAt != null &&
            boundPayloadDigest != null,
    ) { "Outbox send is not bound to a complete optimistic message" }
    require(boundThreadScope != null && boundIsOutgoing == true) {
        "Outbox send is not bound to an outgoing optimistic message"
    }
    require(boundDeliveryState in SENDABLE_DELIVERY_STATES) {
        "Outbox send is bound to a non-sendable optimistic message"
    }
    require(boundThreadScope == threadScope) { "Outbox send thread scope conflicts with its message" }
    // Recomputing the digest ties the payload to its optimistic message. The bound digest is then
    // passed to the contract check and returned with the request.
    require(boundPayloadDigest == payload.sha256()) {
        "Outbox payload conflicts with its message digest"
    }
    // Example: a boundCreatedAt of 1700000000000 ms becomes a clientSendTimeMicros of
    // 1700000000000000, type "text" becomes 1, and an empty thread scope becomes threadId 0.
    val request = MessageSendRequest(
        chatId = chatId,
        senderId = expectedSenderId,
        clientSendTimeMicros = boundCreatedAt.toUnixMicros(),
        typ = boundMessageType.asTextWireType(),
        content = payload,
        cmid = cmid,
        threadId = threadScope.asThreadId(),
    )
    MessageMutationContract.validateSendPayload(request, boundPayloadDigest)
    return PreparedMessageSend(request, boundPayloadDigest)
}

/**
 * HTTP 400, 403, 409 and 422 are Rejected with the code in the reason, for example send_http_409.
 * No status gives send_transport_result_unknown, and any other status, such as 500, gives
 * send_http_500_result_unknown.
 */
internal fun Exception.classifyTransportFailure(): MessageSendAttemptResult {
    val statusCode = httpStatusCodeOrNull()
    return when {
        statusCode == 400 || statusCode == 403 || statusCode == 409 || statusCode == 422 -> {
            MessageSendAttemptResult.Rejected("send_http_$statusCode")
        }

        statusCode == null -> MessageSendAttemptResult.Ambiguous("send_transport_result_unknown")
        else -> MessageSendAttemptResult.Ambiguous("send_http_${statusCode}_result_unknown")
    }
}

/**
 * Envelope codes 403, 409 and 10005 are Rejected. Any other nonzero code, for example 500, gives
 * Ambiguous with reason send_envelope_500_result_unknown.
 */
internal fun classifyEnvelopeCode(code: Int): MessageSendAttemptResult =
    when (code) {
        403, 409, 10005 -> MessageSendAttemptResult.Rejected("send_envelope_$code")
        else -> MessageSendAttemptResult.Ambiguous("send_envelope_${code}_result_unknown")
    }

/**
 * Four spellings of the text type map to wire type 1. Any other type throws
 * IllegalArgumentException, which send reports as send_local_binding_invalid.
 */
private fun String.asTextWireType(): Int =
    when (this) {
        "wire:1", "remote:1", "1", "text" -> 1
        else -> throw IllegalArgumentException("Only the first-release text type is sendable")
    }

/**
 * The lower bound of 1 rejects zero and negative creation times.
 */
private fun Long.toUnixMicros(): Long {
    // Upper bound keeps the multiplication below Long.MAX_VALUE.
    require(this in 1..Long.MAX_VALUE / MICROS_PER_MILLI) {
        "Outbox message creation time cannot be represented as Unix microseconds"
    }
    return this * MICROS_PER_MILLI
}

/**
 * Follows the same canonical rule as the status adapter. An empty scope gives 0; otherwise only a
 * plain non-negative decimal with no sign or leading zeros, such as "42", is accepted.
 */
private fun String.asThreadId(): Long {
    if (isEmpty()) return 0L
    val canonical = this == trim() && none(Char::isISOControl)
    require(canonical) { "Thread scope is not canonical" }
    val value = toLongOrNull()
    require(value != null && value >= 0L && value.toString() == this) {
        "Thread scope is invalid"
    }
    return value
}

/**
 * An identifier must be 1 to 128 UTF-8 bytes long. It fails if it has leading or trailing
 * whitespace or contains any control character.
 */
private fun String.isValidLocalIdentifier(): Boolean {
    if (this != trim()) return false
    val byteCount = toByteArray(Charsets.UTF_8).size
    return byteCount in 1..MAX_LOCAL_IDENTIFIER_BYTES && none(Char::isISOControl)
}
