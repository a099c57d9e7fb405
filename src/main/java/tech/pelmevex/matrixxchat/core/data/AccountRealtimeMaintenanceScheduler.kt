/*
 * Runs a repeating maintenance loop in the account scope. After an initial delay, each cycle
 * checks the runtime gate and eligibility, may call the pump, and then waits for a delay chosen by
 * the policy. start, stop and close each take one mutex. The started and closed flags decide
 * whether start launches a new runner. After close, start throws and stop does nothing.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountRealtimeMaintenanceScheduler(
    private val accountScope: CoroutineScope,
    private val runtimeGate: RealtimeRuntimeGate,
    private val eligibility: RealtimeMaintenanceEligibility,
    private val maintenancePump: RealtimeMaintenancePump,
    private val policy: RealtimeMaintenancePolicy = RealtimeMaintenancePolicy(),
    private val delayMillis: suspend (Long) -> Unit = ::delay,
) : AccountRealtimeMaintenance {
    private var runner: Job? = null
    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val lifecycleMutex = Mutex()

    override suspend fun start() {
        lifecycleMutex.withLock {
            check(!closed.get()) { "Realtime maintenance scheduler is closed" }
            if (!started.compareAndSet(false, true)) {
                return
            }
            // The loop ends when a cycle returns Stop. The finally block clears started unless the
            // scheduler is closed, so a later start can launch a new runner.
            runner = accountScope.launch {
                try {
                    delayMillis(policy.initialDelayMillis)
                    while (isActive && !closed.get()) {
                        when (val cycle = runCycle()) {
                            RealtimeMaintenanceCycle.Stop -> return@launch
                            is RealtimeMaintenanceCycle.Delay -> {
                                delayMillis(cycle.millis)
                            }
                        }
                    }
                } finally {
                    if (!closed.get()) {
                        started.set(false)
                    }
                }
            }
        }
    }

    override suspend fun stop() {
        if (closed.get()) {
            return
        }
        // NonCancellable lets the cancel and join finish even if the caller is cancelled while
        // waiting.
        withContext(NonCancellable) {
            lifecycleMutex.withLock {
                if (!closed.get()) {
                    stopRunner()
                }
            }
        }
    }

    override suspend fun close() {
        // compareAndSet lets only the first close go on. closed is set before the mutex is taken,
        // so the runner's loop check sees it right away.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        withContext(NonCancellable) {
            lifecycleMutex.withLock {
                stopRunner()
            }
        }
    }

    private suspend fun stopRunner() {
        val running = runner
        runner = null
        running?.cancel()
        // join waits for the runner's finally block before started is reset.
        running?.join()
        started.set(false)
    }

    internal suspend fun runCycle(): RealtimeMaintenanceCycle {
        return try {
            // A disabled gate returns Stop. An ineligible account waits deferredRetryMillis. A
            // completed pump call waits intervalMillis.
            if (!runtimeGate.enabled()) {
                RealtimeMaintenanceCycle.Stop
            } else if (!eligibility.eligible()) {
                RealtimeMaintenanceCycle.Delay(policy.deferredRetryMillis)
            } else {
                maintenancePump.maintain()
                RealtimeMaintenanceCycle.Delay(policy.intervalMillis)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            RealtimeMaintenanceCycle.Delay(policy.failureRetryMillis)
        }
    }
}
