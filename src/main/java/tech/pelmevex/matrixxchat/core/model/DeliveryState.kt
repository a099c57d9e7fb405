/*
 * Serializable delivery statuses, including retry-wait, failure and cancellation outcomes.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class DeliveryState {
    QUEUED,
    SENDING,
    DELIVERED,
    READ,
    RETRY_WAIT,
    FAILED,
    CANCELLED,
}
