/*
 * Ties one account's outbox reconciliation to a start, stop and close lifecycle around a
 * coordinator and a work scheduler. Start recovers expired sending leases, then enqueues scheduled
 * work only while the status capability is enabled. A mutex keeps start, stop and close from
 * overlapping, and the closed flag makes close take effect once.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AccountOutboxReconciliationLifecycle(
    private val coordinator: OutboxReconciliationCoordinator,
    private val scheduler: OutboxReconciliationWorkScheduler,
    private val sendCoordinator: OutboxSendCoordinator? = null,
) : AccountOutboxReconciliationResource {
    private val closed = AtomicBoolean(false)
    private val lifecycleMutex = Mutex()

    override suspend fun start() =
        lifecycleMutex.withLock {
            check(!closed.get()) { "Outbox reconciliation lifecycle is closed" }
            coordinator.recoverExpiredSendingLeases()
            if (coordinator.capabilityState() == OutboxStatusCapabilityState.ENABLED) {
                scheduler.enqueue()
            }
        }

    override suspend fun stop() {
        if (closed.get()) return
        // NonCancellable lets cancel-and-await finish even while the caller is being cancelled.
        withContext(NonCancellable) {
            lifecycleMutex.withLock {
                // Rechecked under the lock because close may have won after the unlocked check.
                if (!closed.get()) scheduler.cancelAndAwait()
            }
        }
    }

    override suspend fun runOnce(): AccountOutboxRunSummary {
        check(!closed.get()) { "Outbox reconciliation lifecycle is closed" }
        // Sending runs before reconciliation; without a send coordinator a disabled summary is
        // used.
        val send = sendCoordinator?.runOnce() ?: OutboxSendSummary.disabled()
        val reconciliation = coordinator.runOnce()
        return AccountOutboxRunSummary(send = send, reconciliation = reconciliation)
    }

    override suspend fun close() {
        // Only the first caller passes compareAndSet; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        withContext(NonCancellable) {
            lifecycleMutex.withLock {
                scheduler.cancelAndAwait()
            }
        }
    }
}
