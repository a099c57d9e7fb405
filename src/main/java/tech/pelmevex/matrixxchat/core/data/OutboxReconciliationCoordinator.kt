/*
 * runOnce is the entry point. It first recovers expired SENDING leases, then reads the status
 * capability, and only when that is ENABLED walks one batch of due rows. Each row is claimed under
 * a fresh lease owner and expiry before its remote query, and the outcome is written back through
 * that lease; the Boolean each write returns separates applied outcomes from stale ones. Times
 * come from nowMillis through positiveNow, and deadlines that add a delay use saturatingAdd. The
 * summary counts each kind of outcome and reports whether work is still outstanding.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import tech.pelmevex.matrixxchat.core.network.MessageMutationContract
import tech.pelmevex.matrixxchat.core.network.MessageMutationNextAction

/**
 * Settles sends whose outcome is unknown: expired SENDING leases become RESULT_UNKNOWN, and each
 * due row is claimed, its status queried, and the answer applied as MessageMutationContract
 * directs (apply the receipt, requeue the same cmid, fail, or ask again later).
 */
class OutboxReconciliationCoordinator internal constructor(
    private val localStore: OutboxReconciliationStore,
    private val remote: MessageMutationStatusRemote,
    private val runtimeGate: OutboxReconciliationRuntimeGate,
    private val policy: OutboxReconciliationPolicy = OutboxReconciliationPolicy(),
    private val nowMillis: () -> Long = OutboxWallClock,
    private val leaseOwnerFactory: () -> String = { "reconcile-${UUID.randomUUID()}" },
) {
    /** Moves SENDING rows whose lease ran out to RESULT_UNKNOWN, due for a status query now. */
    suspend fun recoverExpiredSendingLeases(): Int {
        val now = positiveNow()
        return localStore.recoverExpiredSending(now = now, nextAttemptAt = now)
    }

    // Any failure other than cancellation reads as UNKNOWN, which runOnce treats like any state
    // other than ENABLED: nothing is claimed.
    suspend fun capabilityState(): OutboxStatusCapabilityState = try {
        runtimeGate.state()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        OutboxStatusCapabilityState.UNKNOWN
    }

    suspend fun runOnce(): OutboxReconciliationSummary {
        // Expired leases are recovered even when the status endpoint is not enabled.
        val recovered = recoverExpiredSendingLeases()
        val state = capabilityState()
        var claimed = 0
        var committed = 0
        var requeued = 0
        var rejected = 0
        var retryScheduled = 0
        var stale = 0
        var capabilityLost = false
        if (state == OutboxStatusCapabilityState.ENABLED) {
            // The batch is listed once; each row then takes its own clock reading.
            for (candidate in localStore.due(positiveNow(), policy.batchSize)) {
                val now = positiveNow()
                // A null claim means the row could not be leased, so it is skipped and not
                // counted. Each claim gets a new owner string and expires at now plus
                // leaseDurationMillis, capped at Long.MAX_VALUE.
                val lease = localStore.claim(
                    candidate = candidate,
                    owner = leaseOwnerFactory(),
                    claimedAt = now,
                    expiresAt = saturatingAdd(now, policy.leaseDurationMillis),
                ) ?: continue
                claimed += 1
                val result = try {
                    remote.query(lease.candidate)
                } catch (error: CancellationException) {
                    // The row stays RESULT_UNKNOWN, so the cancelled query is simply asked again.
                    withContext(NonCancellable) { retry(lease, "status_cancelled", policy.baseRetryDelayMillis) }
                    throw error
                } catch (_: Exception) {
                    MessageMutationStatusQueryResult.Retryable("status_unclassified_failure")
                }
                val applied = when (result) {
                    is MessageMutationStatusQueryResult.Status -> {
                        val status = result.status
                        when (MessageMutationContract.afterStatus(status)) {
                            // A committed action that arrives without a receipt makes
                            // requireNotNull throw, which ends runOnce without a summary.
                            MessageMutationNextAction.APPLY_COMMITTED_RECEIPT -> localStore.acknowledge(
                                lease,
                                requireNotNull(status.receipt),
                                positiveNow(),
                            ).also { if (it) committed += 1 }
                            MessageMutationNextAction.RETRY_SAME_CMID_WITH_FRESH_SIGNATURE ->
                                localStore.requeue(lease, positiveNow()).also { if (it) requeued += 1 }
                            // The rejection code becomes part of the stored code, and an invalid
                            // result is replaced: "Bad" gives "status_rejected_Bad", which fails
                            // the lowercase pattern and is stored as status_result_code_invalid.
                            MessageMutationNextAction.FAIL_PERMANENTLY -> localStore.reject(
                                lease,
                                safeErrorCode("status_rejected_${status.rejectionCode}"),
                                positiveNow(),
                            ).also { if (it) rejected += 1 }
                            // All three waiting actions are stored as status_pending, with a delay
                            // chosen from the attempt count.
                            MessageMutationNextAction.WAIT_AND_QUERY_STATUS,
                            MessageMutationNextAction.QUERY_STATUS,
                            MessageMutationNextAction.PAUSE_UNTIL_STATUS_CAPABILITY ->
                                retry(lease, "status_pending", policy.retryDelayMillis(lease.attemptCount))
                                    .also { if (it) retryScheduled += 1 }
                        }
                    }
                    is MessageMutationStatusQueryResult.Retryable ->
                        retry(lease, result.code, policy.retryDelayMillis(lease.attemptCount))
                            .also { if (it) retryScheduled += 1 }
                    is MessageMutationStatusQueryResult.CapabilityUnavailable -> {
                        capabilityLost = true
                        // The capability delay is fixed and does not depend on the attempt count.
                        retry(lease, result.code, policy.capabilityRetryDelayMillis)
                            .also { if (it) retryScheduled += 1 }
                    }
                }
                // A false write means the lease no longer held, so the outcome is counted as stale.
                if (!applied) stale += 1
                // Without the status endpoint the remaining rows would only fail the same way.
                if (capabilityLost) break
            }
        }
        // outstanding is read after the loop, so it reflects the writes made in this pass.
        return OutboxReconciliationSummary(
            recoveredExpiredSends = recovered,
            capabilityState = state,
            claimed = claimed,
            committed = committed,
            requeued = requeued,
            rejected = rejected,
            retryScheduled = retryScheduled,
            staleLeaseCompletions = stale,
            capabilityLost = capabilityLost,
            outstanding = localStore.hasOutstanding(),
        )
    }

    private suspend fun retry(lease: OutboxReconciliationLease, code: String, delayMillis: Long): Boolean {
        val now = positiveNow()
        return localStore.retry(
            lease = lease,
            nextAttemptAt = saturatingAdd(now, delayMillis),
            errorCode = safeErrorCode(code),
            updatedAt = now,
        )
    }

    // Zero, negative values and Long.MAX_VALUE throw IllegalStateException.
    private fun positiveNow(): Long = nowMillis().also { value ->
        check(value in 1..<Long.MAX_VALUE) {
            "Outbox reconciliation clock must return a positive finite value"
        }
    }

    private fun safeErrorCode(code: String): String =
        code.takeIf { it.matches(ERROR_CODE_PATTERN) } ?: "status_result_code_invalid"

    // For example, 1,000 plus 500 gives 1,500, while a value within the increment of
    // Long.MAX_VALUE returns Long.MAX_VALUE instead of wrapping to a negative number.
    private fun saturatingAdd(value: Long, increment: Long): Long =
        if (value < Long.MAX_VALUE - increment) value + increment else Long.MAX_VALUE
}
