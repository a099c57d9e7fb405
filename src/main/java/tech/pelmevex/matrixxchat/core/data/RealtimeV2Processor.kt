/*
 * Handles inbound realtime frames one at a time behind a mutex and maps each one to an effect for
 * the connection. Durable events must arrive with strictly rising ids. Each durable event is
 * committed to the local store, recorded as awaiting an ACK, and answered with an ACK frame.
 * Events seen before the single replay boundary are validated against that boundary. A store
 * outcome marked reconnect-ready, after either a boundary or a confirmed ACK, becomes a reconnect
 * effect.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.pelmevex.matrixxchat.core.network.RealtimeInboundFrame
import tech.pelmevex.matrixxchat.core.network.RealtimeV2Contract

/**
 * Processes inbound realtime text frames one at a time, persisting durable events and
 * translating each frame into the effect the connection should perform next.
 */
internal class RealtimeV2Processor(
    private val deviceId: String,
    private val requestedSinceEventId: Long?,
    private val localStore: RealtimeLocalStore,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val mutex = Mutex()
    /**
     * Starts at the requested since id, or 0 when there is none, so the first durable event must
     * be greater than it.
     */
    private var lastObservedEventId = requestedSinceEventId ?: 0L
    private val replayEventIds = mutableListOf<Long>()
    private var boundaryReceived = false
    private val pendingAckEventIds = mutableSetOf<Long>()

    /**
     * The mutex handles frames strictly one after another, so the shared id, boundary and
     * pending-ACK state is never updated by two frames at once.
     */
    suspend fun onTextFrame(rawFrame: String): RealtimeProcessorEffect = mutex.withLock {
        when (val frame = RealtimeV2Contract.parseTextFrame(rawFrame)) {
            is RealtimeInboundFrame.Durable -> onDurableFrame(frame)
            is RealtimeInboundFrame.ReplayBoundary -> onReplayBoundary(frame)
            is RealtimeInboundFrame.Ack -> onAck(frame)
            is RealtimeInboundFrame.AckRejected -> RealtimeProcessorEffect.FailClosed(frame.message)
            is RealtimeInboundFrame.ServerTimestamp -> RealtimeProcessorEffect.ServerTimestamp(frame.unixMillis)
            is RealtimeInboundFrame.Ephemeral -> RealtimeProcessorEffect.Ephemeral(frame)
            RealtimeInboundFrame.Pong -> RealtimeProcessorEffect.Pong
        }
    }

    private suspend fun onDurableFrame(frame: RealtimeInboundFrame.Durable): RealtimeProcessorEffect {
        // A failed check throws IllegalStateException; for example, after id 7, a frame with id 7
        // or 5 fails here before anything is stored.
        check(frame.eventId > lastObservedEventId) {
            "Realtime connection delivered regressing event ids"
        }
        localStore.commitFrame(frame, nowMillis())
        lastObservedEventId = frame.eventId
        // Events received before the replay boundary are tracked so the boundary can be validated.
        if (!boundaryReceived) replayEventIds += frame.eventId
        check(pendingAckEventIds.add(frame.eventId)) {
            "Realtime event already has a pending ACK"
        }
        return RealtimeProcessorEffect.SendAck(frame.eventId, RealtimeV2Contract.ackTextFrame(frame.eventId))
    }

    private suspend fun onReplayBoundary(frame: RealtimeInboundFrame.ReplayBoundary): RealtimeProcessorEffect {
        check(!boundaryReceived) { "Realtime connection delivered more than one replay boundary" }
        val boundary = RealtimeV2Contract.validateReplayBoundary(
            boundary = frame.value,
            requestedSinceEventId = requestedSinceEventId,
            observedEventIds = replayEventIds,
        )
        val outcome = localStore.commitBoundary(deviceId, boundary, nowMillis())
        // This is set only after the store commit returns, so if the commit throws, a later
        // boundary is still accepted.
        boundaryReceived = true
        if (!outcome.reconnectReady) {
            // When the outcome is not reconnect-ready, hasMore means more replay follows, so
            // nothing is done yet; otherwise replay is reported as caught up.
            return if (boundary.hasMore) RealtimeProcessorEffect.None else RealtimeProcessorEffect.ReplayCaughtUp
        }
        return reconnect()
    }

    private suspend fun onAck(frame: RealtimeInboundFrame.Ack): RealtimeProcessorEffect {
        check(frame.value.eventId in pendingAckEventIds) {
            "Realtime ACK does not match a locally pending event"
        }
        RealtimeV2Contract.validateAck(frame.value, deviceId, locallyPendingEventId = frame.value.eventId)
        val outcome = localStore.confirmAck(deviceId, frame.value.eventId, nowMillis())
        // The id is removed only after the store confirms the ACK, so a failed confirmation leaves
        // the event pending.
        pendingAckEventIds.remove(frame.value.eventId)
        return if (outcome.reconnectReady) reconnect() else RealtimeProcessorEffect.None
    }

    private suspend fun reconnect(): RealtimeProcessorEffect.Reconnect =
        RealtimeProcessorEffect.Reconnect(localStore.beginReconnect(deviceId, nowMillis()))
}
