/*
 * Pairs a candidate with an owner and claim window. Construction fails unless the owner matches
 * LEASE_OWNER_PATTERN, expiry comes after a positive claim time, and the attempt count is
 * positive.
 */
package tech.pelmevex.matrixxchat.core.data

data class OutboxSendLease(
    val candidate: OutboxSendCandidate,
    val owner: String,
    val claimedAt: Long,
    val expiresAt: Long,
    val attemptCount: Int,
) {
    init {
        require(owner.matches(LEASE_OWNER_PATTERN)) { "Outbox send lease owner is invalid" }
        require(claimedAt > 0 && expiresAt > claimedAt) { "Outbox send lease times are invalid" }
        require(attemptCount > 0) { "Outbox send attempt must be positive" }
    }
}
