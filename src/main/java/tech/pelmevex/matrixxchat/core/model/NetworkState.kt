/*
 * Serializable connectivity snapshot: a required connection state, Boolean flags defaulting to
 * false, and nullable transport, route and last-success details.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NetworkState(
    val state: ConnectionState,
    val validated: Boolean = false,
    val metered: Boolean = false,
    val roaming: Boolean = false,
    val transport: String? = null,
    val activeRoute: String? = null,
    val lastSuccessElapsedMs: Long? = null,
)
