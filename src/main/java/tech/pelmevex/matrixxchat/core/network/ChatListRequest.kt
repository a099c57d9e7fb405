/*
 * Serializable request carrying start_time, which defaults to 0 when not given.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatListRequest(
    @SerialName("start_time") val startTime: Long = 0
)
