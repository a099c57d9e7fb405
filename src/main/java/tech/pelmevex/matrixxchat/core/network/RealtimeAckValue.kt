package tech.pelmevex.matrixxchat.core.network

/**
 * The server's confirmation of one durable event for one device.
 */
data class RealtimeAckValue(
    val deviceId: String,
    val eventId: Long,
    val lastEventId: Long,
    val realtimeEventId: Long,
)
