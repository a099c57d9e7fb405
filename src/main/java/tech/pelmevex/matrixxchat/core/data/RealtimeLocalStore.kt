/*
 * Declares the suspending storage contract for realtime sync: commit a durable inbound frame or a
 * validated replay boundary, begin a reconnect, and confirm an ack. Every call takes a
 * caller-supplied timestamp, and the frame, boundary and ack calls each return their own outcome
 * type.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeAckCommitOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBoundaryCommitOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeFrameCommitOutcome
import tech.pelmevex.matrixxchat.core.network.RealtimeInboundFrame
import tech.pelmevex.matrixxchat.core.network.ValidatedRealtimeReplayBoundary

interface RealtimeLocalStore {
    /**
     * Accepts only the Durable subtype of inbound frames, so other frame kinds cannot be passed
     * here.
     */
    suspend fun commitFrame(
        frame: RealtimeInboundFrame.Durable,
        committedAt: Long,
    ): RealtimeFrameCommitOutcome

    suspend fun commitBoundary(
        deviceId: String,
        boundary: ValidatedRealtimeReplayBoundary,
        committedAt: Long,
    ): RealtimeBoundaryCommitOutcome

    suspend fun beginReconnect(deviceId: String, startedAt: Long): Long

    /**
     * Identifies the ack by device id plus a Long event id.
     */
    suspend fun confirmAck(
        deviceId: String,
        eventId: Long,
        confirmedAt: Long,
    ): RealtimeAckCommitOutcome
}
