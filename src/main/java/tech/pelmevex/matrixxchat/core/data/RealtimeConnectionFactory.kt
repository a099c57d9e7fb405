/*
 * Opens a realtime connection, given an optional since-event-id cursor.
 */
package tech.pelmevex.matrixxchat.core.data

public interface RealtimeConnectionFactory {
    public suspend fun open(sinceEventId: Long?): RealtimeConnection
}
