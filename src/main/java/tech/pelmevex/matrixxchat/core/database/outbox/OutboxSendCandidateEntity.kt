/*
 * Pairs an outbox operation with nullable bound-message fields, where a null means the value is
 * absent.
 */
package tech.pelmevex.matrixxchat.core.database.outbox

import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

/**
 * Has three more bound fields than the reconciliation candidate: sender, message type and creation
 * time.
 */
data class OutboxSendCandidateEntity(
    val operation: OutboxOperationEntity,
    val boundSenderId: Long?,
    val boundMessageType: String?,
    val boundCreatedAt: Long?,
    val boundPayloadDigest: String?,
    val boundThreadScope: String?,
    val boundIsOutgoing: Boolean?,
    val boundDeliveryState: String?,
)
