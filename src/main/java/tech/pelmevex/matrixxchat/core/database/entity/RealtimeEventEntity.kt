/*
 * Room entity recording each realtime event a device received, by payload digest and kind, with
 * its acknowledgement state.
 */
package tech.pelmevex.matrixxchat.core.database.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows one row per device and eventId, so the same eventId can appear once for
 * each device.
 */
@Entity(
    tableName = "realtime_events",
    primaryKeys = ["deviceId", "eventId"],
    indices = [Index("ackState"), Index("receivedAt")],
)
data class RealtimeEventEntity(
    val deviceId: String,
    val eventId: Long,
    val payloadDigest: String,
    val kind: String,
    val ackState: String = ACK_PENDING,
    val receivedAt: Long,
    val ackConfirmedAt: Long? = null,
) {
    companion object {
        const val ACK_PENDING = "PENDING"
        const val ACK_CONFIRMED = "CONFIRMED"
    }
}
