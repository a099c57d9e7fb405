/*
 * Holds one outbox operation's ids, chat, payload, route, epoch, thread scope and attempt count,
 * plus nullable bound fields that may be absent.
 */
package tech.pelmevex.matrixxchat.core.data

data class OutboxReconciliationCandidate(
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
    val boundPayloadDigest: String?,
    val boundThreadScope: String?,
    val boundIsOutgoing: Boolean?,
    val boundDeliveryState: String?,
)
