package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.delay

/** Waits for the given maintenance interval in milliseconds. */
internal class AccountRealtimeMaintenanceSchedulerClosure : suspend (Long) -> Unit {
    /**
     * delay suspends without blocking a thread; cancelling the caller ends the wait early.
     */
    override suspend fun invoke(intervalMs: Long) = delay(intervalMs)
}
