/*
 * Serializable response body listing the chat ids that failed; a missing failed_chat_ids field
 * decodes as an empty list.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConversationMutationAck(
    @SerialName("failed_chat_ids") val failedChatIds: List<Long> = emptyList(),
)
