package tech.pelmevex.matrixxchat.core.data

/**
 * Holds one queued outbox operation with its message and chat identifiers, payload, route and
 * attempt count. The bound fields are nullable, so any of them may be absent.
 */
data class OutboxSendCandidate(
    val operationId: String,
    val cmid: String,
    val messageLocalId: String,
    val chatId: Long,
    val operationKind: String,
    val payload: String,
    val routeKind: String,
    val securityEpoch: Long?,
    val threadScope: String,
    val attemptCount: Int,
    val boundSenderId: Long?,
    val boundMessageType: String?,
    val boundCreatedAt: Long?,
    val boundPayloadDigest: String?,
    val boundThreadScope: String?,
    val boundIsOutgoing: Boolean?,
    val boundDeliveryState: String?,
)
