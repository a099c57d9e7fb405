/*
 * Binds one device id at construction and supplies it on every compaction call, so callers pass
 * only the ACK cutoff and batch limit; the DAO's outcome is returned unchanged.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.dao.RealtimeDao
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeCompactionOutcome

/**
 * Compacts this device's realtime ledger and returns only the compaction outcome.
 */
internal class RoomRealtimeLedgerCompactionStore(
    private val deviceId: String,
    private val realtimeDao: RealtimeDao,
) : RealtimeLedgerCompactionStore {
    override suspend fun compact(ackConfirmedBefore: Long, limit: Int): RealtimeCompactionOutcome =
        realtimeDao.compactLedger(
            deviceId = deviceId,
            ackConfirmedBefore = ackConfirmedBefore,
            limit = limit,
        )
}
