/*
 * Serializable payload holding a list of chat changes, their paging block and the server time,
 * with snake_case JSON keys mapped onto camelCase fields.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatChangesData(
    @SerialName("contract_version") val contractVersion: String,
    val changes: List<ChatChangeDto>,
    val page: ChatChangesPageDto,
    @SerialName("server_time") val serverTime: Long
)
