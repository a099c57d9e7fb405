/*
 * Storage contract for recovery leases. claimNext hands out a lease or null. The same lease is
 * later passed to fail, with a retry time and attempt budget, or to resolve.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBackfillFailureOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBackfillLease

interface RealtimeRecoveryStore {
    suspend fun claimNext(
        now: Long,
        leaseExpiresAt: Long,
        foregroundChatId: Long?,
        viewportChatIds: List<Long>,
        groupLimit: Int,
    ): RealtimeBackfillLease?

    suspend fun fail(
        lease: RealtimeBackfillLease,
        failedAt: Long,
        retryAt: Long,
        maximumAttempts: Int,
        failureCode: String,
    ): RealtimeBackfillFailureOutcome

    suspend fun resolve(lease: RealtimeBackfillLease, resolvedAt: Long): Int
}
