/*
 * Models the JSON body of a history read request.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only chatId, intent and limit lack defaults, and the nullable fields default to null; whether
 * defaulted values are written into the JSON depends on the Json instance's encodeDefaults
 * setting.
 */
@Serializable
data class HistoryVNextRequest(
    @SerialName("contract_version") val contractVersion: String = "history-v2",
    @SerialName("chat_id") val chatId: Long,
    @SerialName("thread_scope") val threadScope: String = "",
    @SerialName("intent") val intent: HistoryIntentDto,
    @SerialName("limit") val limit: Int,
    @SerialName("cursor") val cursor: String? = null,
    @SerialName("anchor") val anchor: HistoryAnchorDto? = null,
    @SerialName("target") val target: HistoryTargetDto? = null,
    @SerialName("around") val around: AroundWindowDto? = null,
)
