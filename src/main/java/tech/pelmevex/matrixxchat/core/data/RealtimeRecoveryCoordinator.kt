/*
 * Drains durable realtime recovery work in bounded batches. Each pass claims the next leased group
 * from the store, runs it through the executor picked by the lease's reason string, and then
 * either resolves the lease or records a failure with a retry time taken from the policy.
 * Retryable and unavailable results share one failure path. Counters gathered across the loop come
 * back as a summary. Every timestamp comes from the injected clock and must be positive.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBackfillFailureOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBackfillLease

/**
 * If no group read or thread executor is passed in, leases with those reasons go to the named
 * Unavailable defaults.
 */
class RealtimeRecoveryCoordinator(
    private val store: RealtimeRecoveryStore,
    private val messageHistoryExecutor: RealtimeRecoveryExecutor,
    private val conversationExecutor: RealtimeRecoveryExecutor,
    private val groupReadExecutor: RealtimeRecoveryExecutor =
        UnavailableGroupReadRealtimeRecoveryExecutor,
    private val groupThreadExecutor: RealtimeRecoveryExecutor =
        UnavailableGroupThreadRealtimeRecoveryExecutor,
    private val policy: RealtimeRecoveryPolicy = RealtimeRecoveryPolicy(),
    private val nowMillis: () -> Long = RealtimeRecoveryWallClock
) {
    suspend fun runOnce(
        foregroundChatId: Long? = null,
        viewportChatIds: List<Long> = emptyList()
    ): RealtimeRecoverySummary {
        require(foregroundChatId == null || foregroundChatId > 0) {
            "Realtime recovery foreground chat id must be positive"
        }
        // An empty viewport list is allowed, and it may hold up to 50 ids.
        require(
            viewportChatIds.size <= 50 &&
                viewportChatIds.all { it > 0 }
        ) { "Realtime recovery viewport chat ids must contain at most 50 positive values" }
        var claimedGroups = 0
        var resolvedObligations = 0
        var retryScheduledObligations = 0
        var exhaustedObligations = 0
        var staleLeaseCompletions = 0
        // The loop stops when the group budget is used up or when claimNext returns null because
        // nothing is claimable.
        while (claimedGroups < policy.maximumGroupsPerRun) {
            val claimedAtEpochMillis = positiveNow()
            // The lease expiry saturates instead of overflowing. For example, a claim at 1000 with
            // a 30000 ms duration expires at 31000.
            val lease = store.claimNext(
                now = claimedAtEpochMillis,
                leaseExpiresAt =
                    saturatingAdd(claimedAtEpochMillis, policy.leaseDurationMillis),
                foregroundChatId = foregroundChatId,
                viewportChatIds = viewportChatIds,
                groupLimit = policy.maximumObligationsPerGroup
            ) ?: break
            claimedGroups++
            val result = if (lease.attemptCount > policy.maximumAttempts) {
                RealtimeRecoveryExecutionResult.CapabilityUnavailable(
                    "recovery_attempts_exhausted"
                )
            } else {
                // Any non-cancellation exception from the executor becomes a retryable result, so
                // one failing group does not end the run.
                try {
                    executorFor(lease.reason).recover(lease.asRequest())
                } catch (error: CancellationException) {
                    // Record the cancelled attempt even though the caller is being cancelled.
                    withContext(NonCancellable) {
                        val outcome = failLease(lease, "recovery_cancelled")
                        retryScheduledObligations += outcome.retryScheduledCount
                        exhaustedObligations += outcome.exhaustedCount
                        if (outcome.updatedCount == 0) {
                            staleLeaseCompletions++
                        }
                        outcome
                    }
                    // Rethrowing after the failure is recorded lets cancellation reach the caller,
                    // so no summary is returned for this run.
                    throw error
                } catch (_: Exception) {
                    RealtimeRecoveryExecutionResult.Retryable(
                        "recovery_executor_failure"
                    )
                }
            }
            when (result) {
                RealtimeRecoveryExecutionResult.MergedIntoRoom -> {
                    val resolved = store.resolve(lease, positiveNow())
                    resolvedObligations += resolved
                    // Zero resolved rows means the store no longer matched this lease, so it is
                    // counted as a stale completion.
                    if (resolved == 0) {
                        staleLeaseCompletions++
                    }
                }
                is RealtimeRecoveryExecutionResult.Retryable -> {
                    val outcome = failLease(lease, result.code)
                    retryScheduledObligations += outcome.retryScheduledCount
                    exhaustedObligations += outcome.exhaustedCount
                    if (outcome.updatedCount == 0) {
                        staleLeaseCompletions++
                    }
                }
                is RealtimeRecoveryExecutionResult.CapabilityUnavailable -> {
                    // Unavailable results are failed like retryable ones, and the store uses
                    // maximumAttempts to decide whether each obligation is rescheduled or
                    // exhausted.
                    val outcome = failLease(lease, result.code)
                    retryScheduledObligations += outcome.retryScheduledCount
                    exhaustedObligations += outcome.exhaustedCount
                    if (outcome.updatedCount == 0) {
                        staleLeaseCompletions++
                    }
                }
            }
        }
        // groupBudgetReached is true only when the loop stopped because it claimed the maximum
        // number of groups, not because claimNext returned null.
        return RealtimeRecoverySummary(
            claimedGroups = claimedGroups,
            resolvedObligations = resolvedObligations,
            retryScheduledObligations = retryScheduledObligations,
            exhaustedObligations = exhaustedObligations,
            staleLeaseCompletions = staleLeaseCompletions,
            groupBudgetReached = claimedGroups == policy.maximumGroupsPerRun
        )
    }

    /**
     * Reasons not listed here go to UnsupportedRealtimeRecoveryExecutor instead of throwing.
     */
    private fun executorFor(reason: String): RealtimeRecoveryExecutor {
        return when (reason) {
            "DURABLE_GROUP_READ_STATE" -> groupReadExecutor
            "DURABLE_GROUP_THREAD_SYNC" -> groupThreadExecutor
            "DURABLE_CHAT_SYNC" -> conversationExecutor
            "DURABLE_MESSAGE_HISTORY",
            "REPLAY_BOUNDARY_HISTORY" -> messageHistoryExecutor
            else -> UnsupportedRealtimeRecoveryExecutor
        }
    }

    private fun RealtimeBackfillLease.asRequest() = RealtimeRecoveryRequest(
        chatId = chatId,
        throughEventId = throughEventId,
        targets = targets
    )

    private suspend fun failLease(
        lease: RealtimeBackfillLease,
        rawFailureCode: String
    ): RealtimeBackfillFailureOutcome {
        val failedAtEpochMillis = positiveNow()
        // retryAt is failedAt plus the policy delay for the current attempt count, clamped at
        // Long.MAX_VALUE.
        return store.fail(
            lease = lease,
            failedAt = failedAtEpochMillis,
            retryAt =
                saturatingAdd(failedAtEpochMillis, policy.retryDelayMillis(lease.attemptCount)),
            maximumAttempts = policy.maximumAttempts,
            failureCode = rawFailureCode.asFailureCode()
        )
    }

    private fun positiveNow(): Long = nowMillis().also {
        // The range leaves out both 0 and Long.MAX_VALUE, so any value that passes can take a
        // non-negative increment without wrapping.
        check(it in 1..<Long.MAX_VALUE) {
            "Realtime recovery clock must return a positive finite value"
        }
    }

    /**
     * For example, Long.MAX_VALUE - 5 plus 10 yields Long.MAX_VALUE.
     */
    private fun saturatingAdd(value: Long, increment: Long): Long =
        if (value <= Long.MAX_VALUE - increment) value + increment else Long.MAX_VALUE

    private fun String.asFailureCode(): String {
        // Other characters become underscores, and underscores at the ends are trimmed. For
        // example, "Timeout Error!" becomes "timeout_error".
        val normalized = lowercase()
            .map { character ->
                if (character.isLetterOrDigit() || character in setOf('_', '-', '.', ':')) {
                    character
                } else {
                    '_'
                }
            }
            .joinToString(separator = "")
            .trim('_')
            .take(MAX_FAILURE_CODE_LENGTH)
        // Input made only of stripped characters, such as "!!!", trims to empty and falls back to
        // "recovery_failure".
        return normalized.ifBlank { "recovery_failure" }
    }

    private companion object {
        /**
         * Normalized failure codes are cut to this many characters before they reach the store.
         */
        const val MAX_FAILURE_CODE_LENGTH = 128
    }
}
