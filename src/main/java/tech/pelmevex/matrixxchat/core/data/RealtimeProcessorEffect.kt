/*
 * Closed set of effects that realtime frame processing can yield. Being sealed, a `when` over it
 * must handle every case. Only None, Pong and ReplayCaughtUp carry no data; the rest carry a
 * frame, a timestamp, an event id or a reason.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.RealtimeInboundFrame

sealed interface RealtimeProcessorEffect {
    data object None : RealtimeProcessorEffect
    data class Ephemeral(val frame: RealtimeInboundFrame.Ephemeral) : RealtimeProcessorEffect
    data object Pong : RealtimeProcessorEffect
    data class ServerTimestamp(val unixMillis: Long) : RealtimeProcessorEffect
    data class SendAck(val eventId: Long, val textFrame: String) : RealtimeProcessorEffect
    data object ReplayCaughtUp : RealtimeProcessorEffect
    data class Reconnect(val sinceEventId: Long) : RealtimeProcessorEffect
    data class FailClosed(val reason: String) : RealtimeProcessorEffect
}
