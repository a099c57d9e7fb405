/*
 * Describes, as serializable values, the ways a chat's history can be requested: each variant
 * names the chat and a thread scope, and all but the latest-page variant add the anchor that
 * positions the page, which is an unread index, a server time, an index to load before or after,
 * or a target message.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface HistoryLoadIntent {
    val chatId: ChatId
    val threadScope: RootId

    @Serializable
    data class Latest(
        override val chatId: ChatId,
        override val threadScope: RootId = "",
    ) : HistoryLoadIntent

    @Serializable
    data class AroundUnread(
        override val chatId: ChatId,
        val readChatIdx: ChatIdx,
        override val threadScope: RootId = "",
    ) : HistoryLoadIntent

    @Serializable
    data class AroundDate(
        override val chatId: ChatId,
        val serverTime: ServerTime,
        override val threadScope: RootId = "",
    ) : HistoryLoadIntent

    @Serializable
    data class Older(
        override val chatId: ChatId,
        val beforeChatIdx: ChatIdx,
        override val threadScope: RootId = "",
    ) : HistoryLoadIntent

    @Serializable
    data class Newer(
        override val chatId: ChatId,
        val afterChatIdx: ChatIdx,
        override val threadScope: RootId = "",
    ) : HistoryLoadIntent

    @Serializable
    data class AroundMessage(
        override val chatId: ChatId,
        val chatIdx: ChatIdx? = null,
        val messageId: MessageId? = null,
        override val threadScope: RootId = "",
    ) : HistoryLoadIntent {
        init {
            // At least one of the two keys must be set, and both may be. With neither set,
            // construction throws IllegalArgumentException.
            require(chatIdx != null || messageId != null) { "An around-message target is required" }
        }
    }
}
