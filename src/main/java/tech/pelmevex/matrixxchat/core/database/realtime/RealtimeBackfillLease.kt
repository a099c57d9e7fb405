/*
 * Claimed backfill for one device and chat through an event id, with lease window and attempt
 * count.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class RealtimeBackfillLease(
    val deviceId: String,
    val chatId: Long,
    val reason: String,
    val throughEventId: Long,
    val claimedAt: Long,
    val leaseExpiresAt: Long,
    val attemptCount: Int,
    val itemCount: Int,
    val targets: List<RealtimeRecoveryTarget> = emptyList(),
)
