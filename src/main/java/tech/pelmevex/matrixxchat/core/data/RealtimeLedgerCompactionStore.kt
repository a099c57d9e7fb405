/*
 * Compacts one batch of the realtime ledger up to a cutoff and a row limit, and returns the
 * outcome counts.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeCompactionOutcome

public interface RealtimeLedgerCompactionStore {
    public suspend fun compact(
        ackConfirmedBefore: Long,
        limit: Int,
    ): RealtimeCompactionOutcome
}
