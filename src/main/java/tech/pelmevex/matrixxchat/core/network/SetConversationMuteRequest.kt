/*
 * Serializable body that sends the conversation id as chat_id, together with a mute expiry.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetConversationMuteRequest(
    @SerialName("chat_id")
    val chatId: Long,
    val expiry: Int,
)
