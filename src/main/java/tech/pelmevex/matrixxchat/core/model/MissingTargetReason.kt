/*
 * Serializable enum of reasons a referenced target is missing, such as deletion or expiry.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class MissingTargetReason {
    DELETED,
    EXPIRED,
    PERMANENTLY_UNAVAILABLE,
    PERMISSION_DENIED,
}
