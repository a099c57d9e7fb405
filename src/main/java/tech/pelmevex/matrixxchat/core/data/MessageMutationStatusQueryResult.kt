package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.ValidatedMessageMutationStatus

/**
 * A status query ends in a validated status, a reason to retry later, or a sign that the server
 * does not offer the status endpoint.
 */
internal sealed interface MessageMutationStatusQueryResult {
    data class Status(val status: ValidatedMessageMutationStatus) : MessageMutationStatusQueryResult
    /**
     * Codes here may be stored. The coordinator replaces any code that does not match
     * ERROR_CODE_PATTERN.
     */
    data class Retryable(val code: String) : MessageMutationStatusQueryResult
    data class CapabilityUnavailable(val code: String) : MessageMutationStatusQueryResult
}
