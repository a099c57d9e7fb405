package tech.pelmevex.matrixxchat.core.database.sync

/**
 * One upsert or tombstone from a page of chat changes.
 */
data class ChatChangeMutation(
    val sequence: Long,
    val chatId: Long,
    val revision: String,
    val upsert: RemoteConversationPatch? = null,
    val tombstoneReason: ChatSyncTombstoneReason? = null
)
