/*
 * Room entity storing one realtime checkpoint row per device, holding the last received and
 * acknowledged event ids, an optional pending boundary triple, and a phase string.
 */
package tech.pelmevex.matrixxchat.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "realtime_checkpoints")
data class RealtimeCheckpointEntity(
    @PrimaryKey val deviceId: String,
    val protocolVersion: Int = 2,
    val lastReceivedEventId: Long = 0L,
    val lastAckedEventId: Long = 0L,
    val pendingBoundarySinceEventId: Long? = null,
    val pendingBoundaryNextEventId: Long? = null,
    val pendingBoundaryHasMore: Boolean? = null,
    val phase: String = PHASE_CONNECTING,
    val updatedAt: Long,
) {
    /**
     * Allowed phase values are kept as plain strings, and new rows default to CONNECTING.
     */
    companion object {
        const val PHASE_CONNECTING = "CONNECTING"
        const val PHASE_LIVE = "LIVE"
        const val PHASE_REPLAY_DRAINING_ACKS = "REPLAY_DRAINING_ACKS"
        const val PHASE_RECONNECT_READY = "RECONNECT_READY"
    }
}
