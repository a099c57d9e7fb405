/*
 * Keeps realtime backfill leases tied to one device. Claims go to the DAO with this store's
 * deviceId. Resolve and fail first check that the lease carries that same deviceId, then delegate
 * to the DAO, so all lease bookkeeping happens in RealtimeDao.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.dao.RealtimeDao
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBackfillFailureOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBackfillLease

class RoomRealtimeRecoveryStore(
    private val deviceId: String,
    private val realtimeDao: RealtimeDao,
) : RealtimeRecoveryStore {
    /**
     * Forwards the foreground chat, the viewport chats and groupLimit to the DAO unchanged, and
     * returns its lease or null as is.
     */
    override suspend fun claimNext(
        now: Long,
        leaseExpiresAt: Long,
        foregroundChatId: Long?,
        viewportChatIds: List<Long>,
        groupLimit: Int,
    ): RealtimeBackfillLease? = realtimeDao.claimNextBackfill(
        deviceId,
        now,
        leaseExpiresAt,
        foregroundChatId,
        viewportChatIds,
        groupLimit,
    )

    override suspend fun resolve(
        lease: RealtimeBackfillLease,
        resolvedAt: Long,
    ): Int {
        // A mismatch throws IllegalStateException before any DAO write, so a lease from another
        // device scope never updates this device's rows.
        check(lease.deviceId == deviceId) { "Realtime recovery lease crossed the account device scope" }
        return realtimeDao.resolveBackfillLease(
            lease,
            resolvedAt,
        )
    }

    override suspend fun fail(
        lease: RealtimeBackfillLease,
        failedAt: Long,
        retryAt: Long,
        maximumAttempts: Int,
        failureCode: String,
    ): RealtimeBackfillFailureOutcome {
        check(lease.deviceId == deviceId) { "Realtime recovery lease crossed the account device scope" }
        return realtimeDao.failBackfillLease(
            lease,
            failedAt,
            retryAt,
            maximumAttempts,
            failureCode,
        )
    }
}
