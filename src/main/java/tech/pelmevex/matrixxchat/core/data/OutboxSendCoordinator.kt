/*
 * Runs one pass over due outbox messages, taking each through claim, preflight check, remote send
 * and a recorded outcome, and returns counts per outcome. runOnce first checks runtimeState; if
 * that is not ENABLED it reports only whether work is outstanding. Each due candidate is claimed
 * under a fresh lease owner and expiry, checked by dispatchGate, then sent through remote. The
 * result is written back through acknowledge, reject, a delayed retry or an immediate ambiguous
 * record, and a store call returning false counts as a stale lease completion. The injected clock
 * must return values from 1 to Long.MAX_VALUE - 1, and error codes are passed through
 * safeErrorCode before they are stored.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class OutboxSendCoordinator(
    private val store: OutboxSendStore,
    private val remote: MessageSendRemote,
    private val runtimeGate: OutboxSendRuntimeGate,
    private val dispatchGate: OutboxSendDispatchGate,
    private val policy: OutboxSendPolicy = OutboxSendPolicy(),
    private val nowMillis: () -> Long = OutboxWallClock,
    private val leaseOwnerFactory: () -> String = { "send-${UUID.randomUUID()}" },
) {
    // A failing gate maps to WAITING_FOR_STATUS_CAPABILITY instead of propagating, but
    // cancellation is rethrown so the calling coroutine still stops.
    suspend fun runtimeState(): OutboxSendRuntimeState = try {
        runtimeGate.state()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        OutboxSendRuntimeState.WAITING_FOR_STATUS_CAPABILITY
    }

    suspend fun runOnce(): OutboxSendSummary {
        val state = runtimeState()
        if (state != OutboxSendRuntimeState.ENABLED) {
            // Even when disabled, the summary queries hasOutstanding so callers can see that work
            // is pending.
            return OutboxSendSummary.disabled(state).copy(outstanding = store.hasOutstanding())
        }

        var claimed = 0
        var delivered = 0
        var retryScheduled = 0
        var rejected = 0
        var ambiguous = 0
        var stale = 0
        // The due query samples the clock once; each claim reads it again so the lease window
        // starts at claim time.
        val dueAt = positiveNow()
        for (candidate in store.due(dueAt, policy.batchSize)) {
            val now = positiveNow()
            val lease = store.claim(
                candidate = candidate,
                owner = requireLeaseOwner(leaseOwnerFactory()),
                claimedAt = now,
                expiresAt = saturatingAdd(now, policy.leaseDurationMillis),
            ) ?: continue
            claimed += 1
            val preflightDecision = try {
                dispatchGate.beforeDispatch()
            } catch (error: CancellationException) {
                // Cancellation during preflight is still proof that the
                // network send did not happen. Contain that failure so the
                // parent cancellation can never strand the claimed row.
                withContext(NonCancellable) {
                    scheduleProvenNotDispatched(
                        lease = lease,
                        code = "send_preflight_cancelled_not_dispatched",
                    )
                }
                // The rethrow comes only after the claimed row has been rescheduled under
                // NonCancellable.
                throw error
            } catch (_: Exception) {
                // Any other preflight failure is treated as proof of no dispatch and gets the same
                // delayed retry.
                OutboxSendDispatchDecision.NotDispatched(
                    code = "send_preflight_check_failed_not_dispatched",
                )
            }
            if (preflightDecision is OutboxSendDispatchDecision.NotDispatched) {
                if (scheduleProvenNotDispatched(lease, preflightDecision.code)) {
                    retryScheduled += 1
                } else {
                    // A false return from the store counts as stale rather than as a scheduled
                    // retry.
                    stale += 1
                }
                continue
            }
            val result = try {
                remote.send(lease.candidate)
            } catch (error: CancellationException) {
                // Cancellation can race a successful remote response. Preserve
                // the durable candidate as ambiguous rather than making it
                // eligible for a duplicate send.
                withContext(NonCancellable) {
                    markAmbiguous(
                        lease = lease,
                        code = "send_cancelled_result_unknown",
                    )
                }
                throw error
            } catch (_: Exception) {
                // Any other send failure is recorded as ambiguous, because the request may already
                // have reached the server.
                MessageSendAttemptResult.Ambiguous(
                    code = "send_unclassified_result_unknown",
                )
            }

            val ack = when (result) {
                is MessageSendAttemptResult.Delivered -> {
                    if (store.acknowledge(lease, result.receipt, positiveNow())) {
                        delivered += 1
                    } else {
                        stale += 1
                    }
                    continue
                }

                is MessageSendAttemptResult.Rejected -> {
                    // Rejection codes come from the remote result, so they are checked against the
                    // pattern before storage.
                    val safeCode = safeErrorCode(result.code)
                    if (store.reject(lease, safeCode, positiveNow())) {
                        rejected += 1
                    } else {
                        stale += 1
                    }
                    continue
                }

                is MessageSendAttemptResult.Ambiguous -> result
            }
            // Only the Ambiguous branch reaches here; the Delivered and Rejected branches continue
            // the loop.
            if (markAmbiguous(lease, ack.code)) {
                ambiguous += 1
            } else {
                stale += 1
            }
        }

        return OutboxSendSummary(
            runtimeState = state,
            claimed = claimed,
            delivered = delivered,
            retryScheduled = retryScheduled,
            rejected = rejected,
            ambiguous = ambiguous,
            staleLeaseCompletions = stale,
            outstanding = store.hasOutstanding(),
        )
    }

    private suspend fun scheduleProvenNotDispatched(
        lease: OutboxSendLease,
        code: String,
    ): Boolean {
        val failedAt = positiveNow()
        // The retry delay grows with the policy's delay for lease.attemptCount; for example, with
        // failedAt 1000 and a delay of 500, nextAttemptAt is 1500.
        return store.scheduleProvenNotDispatchedRetry(
            lease = lease,
            nextAttemptAt = saturatingAdd(
                failedAt,
                policy.retryDelayMillis(lease.attemptCount),
            ),
            errorCode = safeErrorCode(code),
            updatedAt = failedAt,
        )
    }

    private suspend fun markAmbiguous(
        lease: OutboxSendLease,
        code: String,
    ): Boolean {
        val updatedAt = positiveNow()
        // Unlike a proven non-dispatch, an ambiguous record uses updatedAt as nextAttemptAt, with
        // no added delay.
        return store.recordAmbiguous(
            lease = lease,
            nextAttemptAt = updatedAt,
            errorCode = safeErrorCode(code),
            updatedAt = updatedAt,
        )
    }

    private fun positiveNow(): Long = nowMillis()
        .also { value ->
            check(value in 1..<Long.MAX_VALUE) {
                "Outbox send clock must return a positive finite value"
            }
        }

    private fun requireLeaseOwner(owner: String): String {
        // This check runs before claim, so a bad owner string aborts the pass without claiming the
        // row.
        require(LEASE_OWNER_PATTERN.matches(owner)) {
            "Outbox send lease owner is invalid"
        }
        return owner
    }

    private fun safeErrorCode(code: String): String =
        code.takeIf { it.matches(ERROR_CODE_PATTERN) } ?: "send_result_code_invalid"

    private fun saturatingAdd(value: Long, increment: Long): Long =
        if (value < Long.MAX_VALUE - increment) value + increment else Long.MAX_VALUE
}
