/*
 * Describes one replay batch, with its event-id bounds, replayed event and frame counts against a
 * limit, whether more remain or it is complete, and which chats changed.
 */
package tech.pelmevex.matrixxchat.core.network

data class RealtimeReplayBoundaryValue(
    val sinceEventId: Long,
    val lastEventId: Long,
    val nextSinceEventId: Long,
    val realtimeEventId: Long,
    val replayedEvents: Int,
    val replayedFrames: Int,
    val limit: Int,
    val hasMore: Boolean,
    val complete: Boolean,
    val affectedChatIds: Set<Long>,
)
