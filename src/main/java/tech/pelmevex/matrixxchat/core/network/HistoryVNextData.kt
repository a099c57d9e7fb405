/*
 * Carries one decoded history response: message items, page info, contract version and server
 * time.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is absent.
 */
@Serializable
data class HistoryVNextData(
    @SerialName("contract_version")
    val contractVersion: String,
    val items: List<MessageDto>,
    val page: HistoryPageDto,
    @SerialName("server_time")
    val serverTime: Long,
)
