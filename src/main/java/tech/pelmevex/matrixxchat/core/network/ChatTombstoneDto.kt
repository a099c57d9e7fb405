/*
 * Serializable tombstone for a chat, giving the removal reason and the server's time under
 * server_time.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatTombstoneDto(
    val reason: ChatTombstoneReasonDto,
    @SerialName("server_time")
    val serverTime: Long,
)
