/*
 * Serializable connection status values that carry no data or transition rules.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionState {
    OFFLINE,
    CONNECTING,
    ONLINE,
    DEGRADED,
    REAUTH_REQUIRED,
}
