/*
 * Runs one conversation sync pass against a repository. It drains incremental change pages first
 * and falls back to snapshot pages whenever the repository reports that a snapshot is required.
 * synchronize stops overlapping runs with a non-blocking mutex, and synchronizeLocked checks a
 * runtime capability gate and the current network state before looping. drainChanges and
 * drainSnapshot share one MutableProgress for the whole run, and its counters enforce the policy's
 * per-phase page budgets. Each return maps to a ConversationSyncRunResult, and repository results
 * that do not fit the current phase become contract rejections.
 */
package tech.pelmevex.matrixxchat.core.data

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

import tech.pelmevex.matrixxchat.core.database.sync.ChatSyncCommitOutcome
import tech.pelmevex.matrixxchat.core.model.ConnectionState
import tech.pelmevex.matrixxchat.core.model.NetworkState
import tech.pelmevex.matrixxchat.core.network.NetworkMonitor

class ConversationSyncCoordinator(
    private val repository: ConversationSyncRepository,
    private val runtimeGate: ConversationSyncRuntimeGate,
    private val networkMonitor: NetworkMonitor,
    private val policy: ConversationSyncPolicy = ConversationSyncPolicy(),
) {
    /**
     * Only tryLock is used on this mutex, so callers are never queued behind a running sync.
     */
    private val runMutex = Mutex()

    suspend fun synchronize(
        scope: ConversationSyncScope = ConversationSyncScope(),
    ): ConversationSyncRunResult {
        // The lock is taken outside the try block. A caller that fails to get it returns here and
        // never reaches the finally unlock, so only the owning run releases the mutex.
        if (!runMutex.tryLock()) return ConversationSyncRunResult.AlreadyRunning
        return try {
            synchronizeLocked(scope)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: IOException) {
            ConversationSyncRunResult.TransportFailure
        } finally {
            runMutex.unlock()
        }
    }

    private suspend fun synchronizeLocked(
        scope: ConversationSyncScope,
    ): ConversationSyncRunResult {
        // Every gate state other than ENABLED ends the run, and that state is carried in the
        // result.
        runtimeGate.state().takeIf { it != ConversationSyncCapabilityState.ENABLED }?.let {
            return ConversationSyncRunResult.CapabilityUnavailable(it)
        }

        // first() reads a single current value from the flow, so later connectivity changes do not
        // affect this run.
        val networkState = networkMonitor.state.first()
        deferredReason(networkState)?.let { reason ->
            return ConversationSyncRunResult.Deferred(reason)
        }
        // The page size is fixed once per run from the network state seen above.
        val pageLimit = policy.pageLimit(networkState)
        val progress = MutableProgress()
        var snapshotCycles = 0

        // Each cycle drains changes first. When a snapshot is required, the snapshot is drained
        // and changes are drained again. With maximumSnapshotCycles = 2, the third RestartSnapshot
        // from drainChanges makes snapshotCycles 3, and the run ends with
        // PageBudgetReached(SNAPSHOT_RESTART).
        var restartRequired = true
        while (restartRequired) {
            restartRequired = false
            when (val outcome = drainChanges(scope, pageLimit, progress)) {
                DrainOutcome.Complete -> return ConversationSyncRunResult.Completed(progress.snapshot())
                DrainOutcome.RestartSnapshot -> {
                    snapshotCycles += 1
                    if (snapshotCycles > policy.maximumSnapshotCycles) {
                        return ConversationSyncRunResult.PageBudgetReached(
                            phase = ConversationSyncBudgetPhase.SNAPSHOT_RESTART,
                            progress = progress.snapshot(),
                        )
                    }
                    // A completed snapshot and a snapshot that asks to restart both loop back to
                    // drainChanges. Only a restart request from drainChanges increments
                    // snapshotCycles.
                    when (val snapshotOutcome = drainSnapshot(scope, pageLimit, progress)) {
                        DrainOutcome.Complete,
                        DrainOutcome.RestartSnapshot -> restartRequired = true
                        is DrainOutcome.Terminal -> return snapshotOutcome.result
                    }
                }
                is DrainOutcome.Terminal -> return outcome.result
            }
        }
        return ConversationSyncRunResult.Completed(progress.snapshot())
    }

    private suspend fun drainSnapshot(
        scope: ConversationSyncScope,
        pageLimit: Int,
        progress: MutableProgress,
    ): DrainOutcome {
        while (true) {
            // The budget is checked before each fetch, and progress persists across cycles. With
            // maximumSnapshotPages = 10 and 7 pages used in an earlier cycle, a later cycle can
            // fetch only 3 more.
            if (progress.snapshotPages >= policy.maximumSnapshotPages) {
                return DrainOutcome.Terminal(
                    ConversationSyncRunResult.PageBudgetReached(
                        phase = ConversationSyncBudgetPhase.SNAPSHOT,
                        progress = progress.snapshot(),
                    ),
                )
            }
            when (val result = repository.syncSnapshotPage(scope, pageLimit)) {
                is ConversationSyncResult.SnapshotCommitted -> {
                    progress.snapshotPages += 1
                    progress.snapshotItems += result.itemCount
                    // Replayed commits still count toward pages and items; they are also tallied
                    // separately.
                    if (result.commitOutcome == ChatSyncCommitOutcome.REPLAYED) {
                        progress.replayedPages += 1
                    }
                    // While hasMore is true, the loop fetches the next snapshot page.
                    if (!result.hasMore) return DrainOutcome.Complete
                }
                // A restart request during a snapshot abandons this drain, and the caller starts a
                // fresh cycle.
                ConversationSyncResult.SnapshotRequired -> return DrainOutcome.RestartSnapshot
                is ConversationSyncResult.ChangesCommitted -> {
                    return DrainOutcome.Terminal(
                        ConversationSyncRunResult.ContractRejected(
                            "unexpected_changes_result_during_snapshot",
                        ),
                    )
                }
                else -> return DrainOutcome.Terminal(result.asTerminalRunResult())
            }
        }
    }

    private suspend fun drainChanges(
        scope: ConversationSyncScope,
        pageLimit: Int,
        progress: MutableProgress,
    ): DrainOutcome {
        while (true) {
            // The change-page budget also spans the whole run, so change passes repeated after
            // snapshots share one allowance.
            if (progress.changePages >= policy.maximumChangePages) {
                return DrainOutcome.Terminal(
                    ConversationSyncRunResult.PageBudgetReached(
                        phase = ConversationSyncBudgetPhase.CHANGES,
                        progress = progress.snapshot(),
                    ),
                )
            }
            when (val result = repository.syncChangesPage(scope, pageLimit)) {
                is ConversationSyncResult.ChangesCommitted -> {
                    progress.changePages += 1
                    progress.changes += result.changeCount
                    if (result.commitOutcome == ChatSyncCommitOutcome.REPLAYED) {
                        progress.replayedPages += 1
                    }
                    // Only the last change page completes the run through synchronizeLocked.
                    if (!result.hasMore) return DrainOutcome.Complete
                }
                ConversationSyncResult.SnapshotRequired -> return DrainOutcome.RestartSnapshot
                is ConversationSyncResult.SnapshotCommitted -> {
                    return DrainOutcome.Terminal(
                        ConversationSyncRunResult.ContractRejected(
                            "unexpected_snapshot_result_during_changes",
                        ),
                    )
                }
                else -> return DrainOutcome.Terminal(result.asTerminalRunResult())
            }
        }
    }

    /**
     * The when has no else, so a new ConversationSyncResult variant fails compilation here.
     * Variants the drain loops handle themselves get fallback contract-rejection codes.
     */
    private fun ConversationSyncResult.asTerminalRunResult(): ConversationSyncRunResult =
        when (this) {
            ConversationSyncResult.SkippedUnauthenticated ->
                ConversationSyncRunResult.SkippedUnauthenticated
            is ConversationSyncResult.Rejected ->
                ConversationSyncRunResult.Rejected(code, message)
            is ConversationSyncResult.ContractRejected ->
                ConversationSyncRunResult.ContractRejected(message)
            ConversationSyncResult.SnapshotRequired ->
                ConversationSyncRunResult.ContractRejected("unexpected_snapshot_restart")
            is ConversationSyncResult.SnapshotCommitted ->
                ConversationSyncRunResult.ContractRejected("unexpected_snapshot_commit")
            is ConversationSyncResult.ChangesCommitted ->
                ConversationSyncRunResult.ContractRejected("unexpected_changes_commit")
        }

    /**
     * DEGRADED proceeds like ONLINE, and policy.pageLimit may size its pages differently.
     */
    private fun deferredReason(networkState: NetworkState): ConversationSyncDeferredReason? =
        when (networkState.state) {
            ConnectionState.OFFLINE -> ConversationSyncDeferredReason.OFFLINE
            ConnectionState.CONNECTING -> ConversationSyncDeferredReason.CONNECTING
            ConnectionState.REAUTH_REQUIRED -> ConversationSyncDeferredReason.REAUTHENTICATION_REQUIRED
            ConnectionState.ONLINE,
            ConnectionState.DEGRADED -> null
        }

    /**
     * Internal signal from the drain loops to synchronizeLocked. Only Terminal carries a final run
     * result.
     */
    private sealed interface DrainOutcome {
        data object Complete : DrainOutcome
        data object RestartSnapshot : DrainOutcome
        data class Terminal(val result: ConversationSyncRunResult) : DrainOutcome
    }

    /**
     * Mutable counters shared by both drain loops for a single run. snapshot() copies them into a
     * ConversationSyncProgress value so that returned results do not change if the counters are
     * updated later.
     */
    private class MutableProgress(
        var snapshotPages: Int = 0,
        var changePages: Int = 0,
        var snapshotItems: Int = 0,
        var changes: Int = 0,
        var replayedPages: Int = 0,
    ) {
        fun snapshot(): ConversationSyncProgress =
            ConversationSyncProgress(
                snapshotPages = snapshotPages,
                changePages = changePages,
                snapshotItems = snapshotItems,
                changes = changes,
                replayedPages = replayedPages,
            )
    }
}
