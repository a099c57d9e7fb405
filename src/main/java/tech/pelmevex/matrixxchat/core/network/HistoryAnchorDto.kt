/*
 * Wraps one history anchor value, read from the JSON key chat_idx_exclusive.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HistoryAnchorDto(
    @SerialName("chat_idx_exclusive") val chatIdxExclusive: Long,
)
