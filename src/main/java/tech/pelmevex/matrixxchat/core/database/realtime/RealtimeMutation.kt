/*
 * Moves a cursor forward across events for as long as each one is confirmed.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

import tech.pelmevex.matrixxchat.core.database.entity.RealtimeEventEntity

fun advanceConfirmedReceivedPrefix(
    currentCursor: Long,
    receivedEvents: List<RealtimeEventEntity>,
): Long {
    var cursor = currentCursor
    for (event in receivedEvents) {
        // Throws IllegalArgumentException on an id not above the cursor; with cursor 5, event 5
        // fails.
        require(event.eventId > cursor) {
            "Realtime received prefix must be strictly increasing"
        }
        // With cursor 3 and events 4 CONFIRMED, 5 other, 6 CONFIRMED, this returns 4 and never
        // checks 6.
        if (event.ackState != "CONFIRMED") return cursor
        cursor = event.eventId
    }
    return cursor
}
