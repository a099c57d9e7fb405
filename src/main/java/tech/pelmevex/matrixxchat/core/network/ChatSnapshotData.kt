/*
 * Carries one decoded chat snapshot: its chat items, paging state, contract version and server
 * time, mapped from snake_case JSON keys.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatSnapshotData(
    @SerialName("contract_version") val contractVersion: String,
    val items: List<ChatDto>,
    val page: ChatSnapshotPageDto,
    @SerialName("server_time") val serverTime: Long,
)
