/*
 * Receives ephemeral inbound realtime frames, one per suspending call.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.RealtimeInboundFrame

public interface RealtimeEphemeralSink {
    public suspend fun accept(frame: RealtimeInboundFrame.Ephemeral)
}
