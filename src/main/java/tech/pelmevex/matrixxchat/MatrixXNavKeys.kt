package tech.pelmevex.matrixxchat

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** The conversation list, always the root of the back stack. */
@Serializable
data object ConversationsKey : NavKey

/** One chat, pushed above the list. */
@Serializable
data class ChatKey(val chatId: Long, val title: String) : NavKey
