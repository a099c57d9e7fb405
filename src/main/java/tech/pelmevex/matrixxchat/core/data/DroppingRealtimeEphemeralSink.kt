/*
 * An ephemeral realtime sink that accepts each ephemeral frame and discards it with no effect.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.RealtimeInboundFrame

public object DroppingRealtimeEphemeralSink : RealtimeEphemeralSink {
    override suspend fun accept(frame: RealtimeInboundFrame.Ephemeral) = Unit
}
