/*
 * Runs push-triggered recovery for each account one caller at a time. Each dispatch checks the
 * runtime gate and resolves the account. The first caller for an account takes a slot in the
 * mutex-guarded map and runs recovery. Callers arriving meanwhile only flag that slot as pending
 * and return Coalesced. The leader clears the slot when it finishes or fails.
 */
package tech.pelmevex.matrixxchat.core.push

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tech.pelmevex.matrixxchat.core.session.AccountId

internal class PushWakeCoordinator(
    private val runtimeGate: PushRuntimeGate,
    private val accountResolver: PushWakeAccountResolver,
    private val recovery: PushWakeRecovery,
) {
    private val mutex = Mutex()
    /**
     * Holds one entry per account whose recovery is in progress; an entry's presence means a
     * leader exists.
     */
    private val active = mutableMapOf<AccountId, ActiveRecovery>()

    suspend fun dispatch(hint: PushWakeHint): PushWakeDispatchResult {
        val capability = runtimeGate.state()
        if (capability != PushCapabilityState.ENABLED) {
            return PushWakeDispatchResult.CapabilityUnavailable(capability)
        }
        val accountId = accountResolver.resolve(hint.accountRoute)
            ?: return PushWakeDispatchResult.UnknownAccount
        // Checking and inserting under one lock lets exactly one concurrent caller per account
        // become leader.
        val becameLeader = mutex.withLock {
            val state = active[accountId]
            if (state == null) {
                active[accountId] = ActiveRecovery()
                true
            } else {
                state.pending = true
                false
            }
        }
        if (!becameLeader) return PushWakeDispatchResult.Coalesced

        var runs = 0
        try {
            recovery.recover(accountId)
            runs += 1
            while (true) {
                // Wakes that arrive during the first run trigger exactly one follow-up run.
                val shouldRunAgain = mutex.withLock {
                    val state = checkNotNull(active[accountId]) {
                        "Push recovery ownership was lost"
                    }
                    // After the second run the slot is removed even if pending, so a wake arriving
                    // during it gives no third run; e.g. two wakes during run one still yield
                    // Recovered(2).
                    if (!state.pending || runs != 1) {
                        active.remove(accountId)
                        false
                    } else {
                        state.pending = false
                        true
                    }
                }
                if (!shouldRunAgain) return PushWakeDispatchResult.Recovered(runs)
                recovery.recover(accountId)
                runs += 1
            }
        } catch (cancelled: CancellationException) {
            release(accountId)
            throw cancelled
        } catch (throwable: Throwable) {
            release(accountId)
            throw throwable
        }
    }

    // Drops the account's recovery slot even when the caller is already cancelled.
    private suspend fun release(accountId: AccountId): ActiveRecovery? =
        withContext(NonCancellable) {
            mutex.withLock { active.remove(accountId) }
        }

    private class ActiveRecovery(var pending: Boolean = false)
}
