/*
 * A chat snapshot page whose next cursor may be null but whose change cursor may not.
 */
package tech.pelmevex.matrixxchat.core.network

data class ValidatedChatSnapshot(
    val items: List<ChatDto>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val snapshotRevision: String,
    val changeCursor: String,
)
