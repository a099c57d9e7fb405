/*
 * Serializable request stages, listed from QUEUED through PERSISTED, then FAILED and CANCELLED.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class RequestStage {
    QUEUED,
    DISPATCHED,
    TRANSPORT_ACKNOWLEDGED,
    DOMAIN_ACCEPTED,
    PERSISTED,
    FAILED,
    CANCELLED,
}
