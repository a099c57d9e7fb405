/*
 * Reasons a target can be missing; each constant is read and written as the lowercase snake_case
 * string in its SerialName.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MissingTargetReasonDto {
    @SerialName("deleted")
    DELETED,

    @SerialName("expired")
    EXPIRED,

    @SerialName("permanently_unavailable")
    PERMANENTLY_UNAVAILABLE,

    @SerialName("permission_denied")
    PERMISSION_DENIED,

    @SerialName("not_found")
    NOT_FOUND,
}
