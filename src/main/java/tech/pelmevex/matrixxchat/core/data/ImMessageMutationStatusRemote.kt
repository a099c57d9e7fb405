/*
 * Asks the remote endpoint whether an outbox message send took effect, and turns every outcome
 * into a status query result. The candidate is first checked and turned into a request by
 * prepareStatusQuery. Local check failures, transport errors, nonzero envelope codes, missing data
 * and response contract violations each become Retryable or CapabilityUnavailable with a fixed
 * reason string, and only a validated response becomes Status. Cancellation is rethrown so
 * coroutine cancellation still propagates.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException

import tech.pelmevex.matrixxchat.core.network.MessageMutationContract
import tech.pelmevex.matrixxchat.core.network.MessageMutationContractViolationException
import tech.pelmevex.matrixxchat.core.network.httpStatusCodeOrNull

internal class ImMessageMutationStatusRemote(
    private val endpoint: MessageMutationStatusEndpoint,
) : MessageMutationStatusRemote {
    override suspend fun query(
        candidate: OutboxReconciliationCandidate,
    ): MessageMutationStatusQueryResult {
        // Local preparation failures are returned as retryable results rather than thrown, so a
        // bad candidate never escapes query as an exception.
        val prepared = try {
            prepareStatusQuery(candidate)
        } catch (error: MessageMutationContractViolationException) {
            return MessageMutationStatusQueryResult.Retryable("status_local_contract_invalid")
        } catch (error: IllegalArgumentException) {
            return MessageMutationStatusQueryResult.Retryable("status_local_binding_invalid")
        }

        val envelope = try {
            endpoint.query(prepared.request)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An HTTP 404 means the status endpoint itself is missing. Any other failure,
            // including one with no HTTP code, is treated as retryable.
            return when (error.httpStatusCodeOrNull()) {
                404 -> MessageMutationStatusQueryResult.CapabilityUnavailable(
                    "status_http_404",
                )
                else -> MessageMutationStatusQueryResult.Retryable("status_transport_failure")
            }
        }

        if (envelope.code != 0) {
            // For example, code 404 gives CapabilityUnavailable with reason status_capability_404,
            // while code 500 gives Retryable with reason status_envelope_500.
            return if (envelope.code in CAPABILITY_UNAVAILABLE_CODES) {
                MessageMutationStatusQueryResult.CapabilityUnavailable(
                    "status_capability_${envelope.code}",
                )
            } else {
                MessageMutationStatusQueryResult.Retryable("status_envelope_${envelope.code}")
            }
        }

        val response = envelope.data ?: return MessageMutationStatusQueryResult.Retryable(
            "status_success_missing_data",
        )
        // The response is checked against the request, the original payload and the thread id
        // parsed during preparation.
        return try {
            MessageMutationStatusQueryResult.Status(
                MessageMutationContract.validateStatus(
                    request = prepared.request,
                    response = response,
                    originalContent = candidate.payload,
                    expectedThreadId = prepared.threadId,
                ),
            )
        } catch (error: MessageMutationContractViolationException) {
            MessageMutationStatusQueryResult.Retryable("status_response_contract_invalid")
        }
    }
}
