package tech.pelmevex.matrixxchat.core.database.sync

/**
 * A successful server snapshot page.
 */
data class ChatSnapshotCommit(
    val scopeKey: String,
    val contractVersion: String,
    val includeArchived: Boolean,
    val workspaceId: Long?,
    val requestCursor: String?,
    val responseDigest: String,
    val snapshotRevision: String,
    val nextSnapshotCursor: String?,
    val changeCursor: String,
    val serverTime: Long,
    val committedAt: Long,
    val items: List<RemoteConversationPatch>
)
