/*
 * Serializable paging block nested in ChatChangesData, mapping the next_cursor and has_more JSON
 * keys onto camelCase fields beside a numeric watermark.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatChangesPageDto(
    @SerialName("next_cursor") val nextCursor: String,
    @SerialName("has_more") val hasMore: Boolean,
    val watermark: Long
)
