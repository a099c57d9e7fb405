/*
 * Serializable pair of before and after counts, both required since neither has a default.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AroundWindowDto(
    val before: Int,
    val after: Int,
)
