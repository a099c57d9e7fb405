/*
 * Serializable body asking for one page of the chat list; limit has no default, so callers must
 * always set it.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatSnapshotRequest(
    @SerialName("contract_version")
    val contractVersion: String = "chat-list-v3",
    val limit: Int,
    val cursor: String? = null,
    val filter: ChatListFilterDto = ChatListFilterDto(),
)
