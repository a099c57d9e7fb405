/*
 * One page of chat changes; its next cursor, unlike the snapshot's, is never null.
 */
package tech.pelmevex.matrixxchat.core.network

data class ValidatedChatChanges(
    val changes: List<ChatChangeDto>,
    val nextCursor: String,
    val hasMore: Boolean,
    val watermark: Long,
)
