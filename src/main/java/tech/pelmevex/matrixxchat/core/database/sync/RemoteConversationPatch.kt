package tech.pelmevex.matrixxchat.core.database.sync

/**
 * A conversation as the server reports it in a snapshot or change page; only these fields are
 * remote, every local field of the stored row is kept by the merge.
 */
data class RemoteConversationPatch(
    val chatId: Long,
    val title: String,
    val serverSort: Long,
    val lastActivityAt: Long,
    val maxChatIdx: Long,
    val readChatIdx: Long,
    val otherReadIdx: Long,
    val unreadCount: Int,
    val archived: Boolean,
    val muted: Boolean,
    val revision: String,
)
