package tech.pelmevex.matrixxchat.core.database.sync

/**
 * A successful page of chat changes, together with the cursors and digest of the
 * request that produced [changes].
 */
data class ChatChangesCommit(
    val scopeKey: String,
    val requestCursor: String,
    val responseDigest: String,
    val nextChangeCursor: String,
    val hasMore: Boolean,
    val watermark: Long,
    val serverTime: Long,
    val committedAt: Long,
    val changes: List<ChatChangeMutation>
)
