/*
 * Serializable wrapper pairing a numeric code and message with an optional typed payload.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiEnvelope<T>(
    val code: Int,
    val msg: String = "",
    val data: T? = null,
)
