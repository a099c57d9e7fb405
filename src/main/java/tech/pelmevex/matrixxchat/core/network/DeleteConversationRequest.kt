/*
 * Serializable request body naming a chat by id and a message index, sent under snake_case JSON
 * keys.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteConversationRequest(
    @SerialName("chat_id") val chatId: Long,
    @SerialName("hide_msg_idx") val hideMessageIndex: Long,
)
