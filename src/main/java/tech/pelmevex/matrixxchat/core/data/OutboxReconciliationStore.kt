/*
 * Declares the storage steps of reconciliation: recover expired sends, list due candidates, claim
 * one under a timed lease, then settle that lease by acknowledging, retrying, rejecting or
 * requeuing it.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.ValidatedMessageReceipt

interface OutboxReconciliationStore {
    suspend fun hasOutstanding(): Boolean
    suspend fun recoverExpiredSending(now: Long, nextAttemptAt: Long): Int
    suspend fun due(now: Long, limit: Int): List<OutboxReconciliationCandidate>
    /**
     * The nullable result lets a claim yield no lease for the candidate.
     */
    suspend fun claim(
        candidate: OutboxReconciliationCandidate,
        owner: String,
        claimedAt: Long,
        expiresAt: Long
    ): OutboxReconciliationLease?

    suspend fun acknowledge(lease: OutboxReconciliationLease, receipt: ValidatedMessageReceipt, updatedAt: Long): Boolean
    suspend fun retry(lease: OutboxReconciliationLease, nextAttemptAt: Long, errorCode: String, updatedAt: Long): Boolean
    suspend fun reject(lease: OutboxReconciliationLease, rejectionCode: String, updatedAt: Long): Boolean
    suspend fun requeue(lease: OutboxReconciliationLease, updatedAt: Long): Boolean
}
