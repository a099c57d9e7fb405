/*
 * Describes how a realtime connection ended and what the caller should do next.
 */
package tech.pelmevex.matrixxchat.core.data

public sealed interface RealtimeConnectionExit {
    public data object RetryFromConfirmedCursor : RealtimeConnectionExit

    public data object Stop : RealtimeConnectionExit

    public data class Reconnect(
        public val sinceEventId: Long,
    ) : RealtimeConnectionExit {
        /**
         * A reconnect needs a positive event id as its cursor.
         */
        init {
            require(sinceEventId > 0L) { "Realtime reconnect cursor must be positive" }
        }
    }
}
