/*
 * Checks that an outbox reconciliation candidate is a standard, unversioned, outgoing message send
 * that is still awaiting delivery, and builds its status request. Each require throws
 * IllegalArgumentException at the first failing check, and the status query reports that as
 * retryable. The payload digest is recomputed and must match the bound digest before the request
 * is built. The request is then checked by MessageMutationContract, whose violations also reach
 * the caller as exceptions.
 */
@file:JvmName("ImMessageMutationStatusRemoteKt")

package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.common.sha256
import tech.pelmevex.matrixxchat.core.network.MessageMutationContract
import tech.pelmevex.matrixxchat.core.network.MessageMutationStatusRequest

internal fun prepareStatusQuery(candidate: OutboxReconciliationCandidate): PreparedStatusQuery {
    require(candidate.operationKind == OPERATION_SEND_MESSAGE) {
        "Only message sends can use mutation status"
    }
    require(candidate.routeKind == ROUTE_STANDARD && candidate.securityEpoch == null) {
        "Only standard unversioned sends can use this status adapter"
    }
    require(
        isValidLocalIdentifier(candidate.messageLocalId) &&
            candidate.attemptCount >= 0,
    ) {
        "Outbox operation identity is invalid"
    }
    require(
        candidate.boundPayloadDigest != null &&
            candidate.boundThreadScope != null &&
            candidate.boundIsOutgoing == true,
    ) {
        "Outbox operation is not bound to an outgoing local message"
    }
    // Only QUEUED, SENDING and RETRY_WAIT messages can still be reconciled, and any other state
    // counts as terminal.
    require(candidate.boundDeliveryState in RECONCILABLE_DELIVERY_STATES) {
        "Outbox operation is bound to a terminal local message"
    }
    require(candidate.boundThreadScope == candidate.threadScope) {
        "Outbox thread scope conflicts with its message"
    }
    require(candidate.payload.isNotBlank()) { "Outbox payload must not be blank" }
    // The SHA-256 digest of the payload must match the digest bound to the message and is sent as
    // payloadDigest.
    val payloadDigest = candidate.payload.sha256()
    require(candidate.boundPayloadDigest == payloadDigest) {
        "Outbox payload conflicts with its message digest"
    }
    val threadId = candidate.threadScope.asThreadId()

    val request = MessageMutationStatusRequest(
        chatId = candidate.chatId,
        cmid = candidate.cmid,
        payloadDigest = payloadDigest,
    )
    MessageMutationContract.validateStatusRequest(
        request = request,
        originalContent = candidate.payload,
    )
    return PreparedStatusQuery(request = request, threadId = threadId)
}

// An empty scope maps to thread 0.
private fun String.asThreadId(): Long {
    if (isEmpty()) return 0L
    require(this == trim() && none(Char::isISOControl)) { "Thread scope is not canonical" }
    val parsed = toLongOrNull()
    // The round trip through toString rejects forms such as "+5" or "007", which toLongOrNull
    // would parse. "12" is accepted and becomes 12.
    require(parsed != null && parsed >= 0L && parsed.toString() == this) {
        "Thread scope is invalid"
    }
    return parsed
}

/**
 * Length is measured in UTF-8 bytes, so 64 two-byte characters already reach the 128-byte limit.
 */
private fun isValidLocalIdentifier(value: String): Boolean =
    value == value.trim() &&
        value.toByteArray().size in 1..MAX_LOCAL_IDENTIFIER_BYTES &&
        value.none(Char::isISOControl)

private const val OPERATION_SEND_MESSAGE = "SEND_MESSAGE"
private const val ROUTE_STANDARD = "STANDARD"
private const val HTTP_NOT_FOUND = 404
private const val MAX_LOCAL_IDENTIFIER_BYTES = 128
private val RECONCILABLE_DELIVERY_STATES = setOf("QUEUED", "SENDING", "RETRY_WAIT")

/**
 * Envelope codes listed here mean the status capability is unavailable rather than a transient
 * failure. HTTP_NOT_FOUND is matched against envelope codes, not HTTP statuses.
 */
internal val CAPABILITY_UNAVAILABLE_CODES = setOf(
    HTTP_NOT_FOUND,
    20904,
)
