/*
 * Enumerates the reasons a chat may be tombstoned; each SerialName gives the snake_case string
 * used on the wire, so renaming a constant leaves the wire format unchanged.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ChatTombstoneReasonDto {
    @SerialName("user_hidden")
    USER_HIDDEN,
    @SerialName("access_revoked")
    ACCESS_REVOKED,
    @SerialName("group_expired")
    GROUP_EXPIRED,
    @SerialName("deleted")
    DELETED,
    @SerialName("filter_mismatch")
    FILTER_MISMATCH,
}
