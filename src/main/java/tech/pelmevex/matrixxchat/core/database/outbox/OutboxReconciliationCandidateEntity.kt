/*
 * Pairs an outbox operation with nullable bound-message fields, so a null means the value is
 * absent, not false or empty.
 */
package tech.pelmevex.matrixxchat.core.database.outbox

import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity

data class OutboxReconciliationCandidateEntity(
    val operation: OutboxOperationEntity,
    val boundPayloadDigest: String?,
    val boundThreadScope: String?,
    val boundIsOutgoing: Boolean?,
    val boundDeliveryState: String?,
)
