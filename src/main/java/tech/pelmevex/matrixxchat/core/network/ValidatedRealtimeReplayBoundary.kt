/*
 * Holds replay event-id bounds, a has-more flag and the affected chat ids.
 */
package tech.pelmevex.matrixxchat.core.network

data class ValidatedRealtimeReplayBoundary(
    val sinceEventId: Long,
    val nextSinceEventId: Long,
    val hasMore: Boolean,
    val affectedChatIds: Set<Long>,
)
