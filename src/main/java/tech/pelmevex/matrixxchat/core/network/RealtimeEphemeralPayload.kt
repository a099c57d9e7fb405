package tech.pelmevex.matrixxchat.core.network

/**
 * Records of an ephemeral frame; nothing of these is persisted or acknowledged.
 */
sealed interface RealtimeEphemeralPayload {
    /**
     * Each variant carries the whole record list of one frame.
     */
    data class Typing(val records: List<RealtimeTypingRecord>) : RealtimeEphemeralPayload
    data class Presence(val records: List<RealtimePresenceRecord>) : RealtimeEphemeralPayload
}
