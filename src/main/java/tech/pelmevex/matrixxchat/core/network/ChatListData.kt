/*
 * Serializable payload pairing a server_time timestamp with a list of ChatDto entries.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatListData(
    @SerialName("server_time") val serverTime: Long,
    val list: List<ChatDto>
)
