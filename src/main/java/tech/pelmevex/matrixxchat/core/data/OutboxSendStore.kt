/*
 * Declares suspending storage for the outbox send flow. Callers check for outstanding work and
 * list due candidates up to a limit. They then claim one candidate as a lease with an owner and
 * expiry. A claimed lease is finished by acknowledging it with a validated receipt, recording an
 * ambiguous outcome, scheduling a retry or rejecting it.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.ValidatedMessageReceipt

interface OutboxSendStore {
    suspend fun hasOutstanding(): Boolean
    suspend fun due(now: Long, limit: Int): List<OutboxSendCandidate>
    /**
     * A null result means no lease was granted for this candidate.
     */
    suspend fun claim(
        candidate: OutboxSendCandidate,
        owner: String,
        claimedAt: Long,
        expiresAt: Long,
    ): OutboxSendLease?

    suspend fun acknowledge(
        lease: OutboxSendLease,
        receipt: ValidatedMessageReceipt,
        updatedAt: Long,
    ): Boolean

    suspend fun recordAmbiguous(
        lease: OutboxSendLease,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long,
    ): Boolean

    suspend fun scheduleProvenNotDispatchedRetry(
        lease: OutboxSendLease,
        nextAttemptAt: Long,
        errorCode: String,
        updatedAt: Long,
    ): Boolean

    suspend fun reject(lease: OutboxSendLease, rejectionCode: String, updatedAt: Long): Boolean
}
