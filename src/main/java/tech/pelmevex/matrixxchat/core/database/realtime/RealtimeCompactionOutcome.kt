/*
 * Immutable result pairing an event id bound with counts of selected events, deleted events and
 * deleted backfills.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class RealtimeCompactionOutcome(
    val throughEventId: Long,
    val selectedEventCount: Int,
    val deletedEventCount: Int,
    val deletedBackfillCount: Int,
)
