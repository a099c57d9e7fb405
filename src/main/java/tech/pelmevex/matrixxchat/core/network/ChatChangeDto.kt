/*
 * Serializable record of one chat change: chatId uses the serial name chat_id, and chat and
 * tombstone default to null when absent from the input.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatChangeDto(
    val sequence: Long,
    val kind: ChatChangeKindDto,
    @SerialName("chat_id") val chatId: Long,
    val revision: String,
    val chat: ChatDto? = null,
    val tombstone: ChatTombstoneDto? = null,
)
