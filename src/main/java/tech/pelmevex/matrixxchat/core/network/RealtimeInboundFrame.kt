/*
 * Models the closed set of frames the realtime connection can deliver, so a `when` over a frame is
 * checked for exhaustiveness. Durable frames carry an event id, while ephemeral frames carry only
 * a payload and its digest.
 */
package tech.pelmevex.matrixxchat.core.network

sealed interface RealtimeInboundFrame {
    /**
     * This is the only variant with an event id, alongside the chats and recovery targets it
     * affects.
     */
    data class Durable(
        val eventId: Long,
        val kind: RealtimeFrameKind,
        val affectedChatIds: Set<Long>,
        val recoveryTargets: Set<RealtimeRecoveryTarget>,
        val payloadDigest: String,
    ) : RealtimeInboundFrame
    data class Ephemeral(
        val payload: RealtimeEphemeralPayload,
        val payloadDigest: String,
    ) : RealtimeInboundFrame {
        /**
         * Derived from the payload's subtype rather than stored, so it cannot disagree with it; a
         * new payload subtype needs a branch here.
         */
        val kind: RealtimeEphemeralKind
            get() = when (payload) {
                is RealtimeEphemeralPayload.Typing -> RealtimeEphemeralKind.TYPING
                is RealtimeEphemeralPayload.Presence -> RealtimeEphemeralKind.PRESENCE
            }
    }
    data class Ack(val value: RealtimeAckValue) : RealtimeInboundFrame
    data class AckRejected(val message: String) : RealtimeInboundFrame
    data class ReplayBoundary(val value: RealtimeReplayBoundaryValue) : RealtimeInboundFrame
    data class ServerTimestamp(val unixMillis: Long) : RealtimeInboundFrame
    data object Pong : RealtimeInboundFrame
}
