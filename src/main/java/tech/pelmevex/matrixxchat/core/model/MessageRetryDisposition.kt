/*
 * Serializable result of MessageRetryPolicyV1.disposition, which returns NOT_AVAILABLE when any
 * eligibility check fails.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class MessageRetryDisposition {
    NOT_AVAILABLE,
    USER_RETRY_ALLOWED,
}
