/*
 * Carries the last acknowledged event id and whether reconnect is ready.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class RealtimeBoundaryCommitOutcome(
    val lastAckedEventId: Long,
    val reconnectReady: Boolean,
)
