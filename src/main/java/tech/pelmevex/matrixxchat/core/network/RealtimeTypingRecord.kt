/*
 * Immutable record of one typing update: sender, chat, numeric state and an optional username.
 */
package tech.pelmevex.matrixxchat.core.network

data class RealtimeTypingRecord(
    val senderId: Long,
    val chatId: Long,
    val state: Int,
    val username: String?,
)
