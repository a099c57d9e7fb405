/*
 * Carries the last acknowledged event id, an advanced flag and reconnect readiness.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class RealtimeAckCommitOutcome(
    val lastAckedEventId: Long,
    val advanced: Boolean,
    val reconnectReady: Boolean,
)
