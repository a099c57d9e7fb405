/*
 * Serializable body that sends the conversation id as chat_id, together with its sort value.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetConversationSortRequest(
    @SerialName("chat_id")
    val chatId: Long,
    val sort: Long,
)
