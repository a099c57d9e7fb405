/*
 * Every write uses this store's device id. commitFrame applies it implicitly, while
 * commitBoundary, confirmAck and beginReconnect take a device id from the caller and throw
 * IllegalStateException through check when it differs, before the DAO is touched. Network types
 * are copied into the database package's commit records, so the DAO sees no network classes, and
 * DAO outcomes are returned unchanged.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.dao.RealtimeDao
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeAckCommitOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBoundaryCommit
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeBoundaryCommitOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeFrameCommit
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeFrameCommitOutcome
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeRecoveryTarget
import tech.pelmevex.matrixxchat.core.network.RealtimeInboundFrame
import tech.pelmevex.matrixxchat.core.network.ValidatedRealtimeReplayBoundary

/**
 * Adapts the network package's validated realtime frames and replay boundaries to the Room
 * ledger, rejecting calls that name a device other than the one this store is scoped to.
 */
internal class RoomRealtimeLocalStore(
    private val deviceId: String,
    private val realtimeDao: RealtimeDao,
) : RealtimeLocalStore {
    /**
     * The frame kind is stored by its enum constant name, so renaming a constant changes the value
     * written to the ledger.
     */
    override suspend fun commitFrame(
        frame: RealtimeInboundFrame.Durable,
        committedAt: Long,
    ): RealtimeFrameCommitOutcome =
        realtimeDao.commitFrame(
            RealtimeFrameCommit(
                deviceId = deviceId,
                eventId = frame.eventId,
                payloadDigest = frame.payloadDigest,
                kind = frame.kind.name,
                affectedChatIds = frame.affectedChatIds,
                recoveryTargets = frame.recoveryTargets.mapTo(linkedSetOf()) {
                    // Collecting into a LinkedHashSet keeps the first-seen order of targets and
                    // drops any target equal to an earlier one.
                    RealtimeRecoveryTarget(
                        chatId = it.chatId,
                        parentScopeId = it.parentScopeId,
                        itemScopeId = it.itemScopeId,
                    )
                },
                committedAt = committedAt,
            ),
        )

    override suspend fun commitBoundary(
        deviceId: String,
        boundary: ValidatedRealtimeReplayBoundary,
        committedAt: Long,
    ): RealtimeBoundaryCommitOutcome {
        check(deviceId == this.deviceId) { "Realtime boundary crossed the account device scope" }
        // The boundary's since and next-since ids and its hasMore flag are passed as given; this
        // store does not compare them with the ledger's cursor.
        return realtimeDao.commitBoundary(
            RealtimeBoundaryCommit(
                deviceId = deviceId,
                sinceEventId = boundary.sinceEventId,
                nextSinceEventId = boundary.nextSinceEventId,
                hasMore = boundary.hasMore,
                affectedChatIds = boundary.affectedChatIds,
                committedAt = committedAt,
            ),
        )
    }

    /**
     * The event id is forwarded as is, with no check here that it advances the confirmed cursor.
     */
    override suspend fun confirmAck(
        deviceId: String,
        eventId: Long,
        confirmedAt: Long,
    ): RealtimeAckCommitOutcome {
        check(deviceId == this.deviceId) { "Realtime ACK crossed the account device scope" }
        return realtimeDao.confirmAck(deviceId, eventId, confirmedAt)
    }

    override suspend fun beginReconnect(deviceId: String, startedAt: Long): Long {
        check(deviceId == this.deviceId) { "Realtime reconnect crossed the account device scope" }
        return realtimeDao.beginReconnect(deviceId, startedAt)
    }
}
