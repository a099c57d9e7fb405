/*
 * Pairs a device's old and next event cursor with a more-pending flag, affected chats and commit
 * time.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class RealtimeBoundaryCommit(
    val deviceId: String,
    val sinceEventId: Long,
    val nextSinceEventId: Long,
    val hasMore: Boolean,
    val affectedChatIds: Set<Long>,
    val committedAt: Long,
)
