/*
 * Describes a span of chat indices missing from history, with its reason; retry_after decodes as
 * null when the key is absent.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HistoryGapDto(
    @SerialName("start_chat_idx") val startChatIdx: Long,
    @SerialName("end_chat_idx") val endChatIdx: Long,
    val reason: HistoryGapReasonDto,
    @SerialName("retry_after") val retryAfter: Long? = null,
)
