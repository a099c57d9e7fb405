/*
 * Pairs a candidate with an owner and a claim window. The init block rejects a blank owner or a
 * non-positive attempt.
 */
package tech.pelmevex.matrixxchat.core.data

data class OutboxReconciliationLease(
    val candidate: OutboxReconciliationCandidate,
    val owner: String,
    val claimedAt: Long,
    val expiresAt: Long,
    val attemptCount: Int,
) {
    init {
        require(owner.isNotBlank()) { "Outbox reconciliation lease owner must not be blank" }
        // For example, claimedAt 100 with expiresAt 100 fails, because the window must be
        // non-empty.
        require(claimedAt > 0 && expiresAt > claimedAt) { "Outbox reconciliation lease times are invalid" }
        require(attemptCount > 0) { "Outbox reconciliation attempt must be positive" }
    }
}
