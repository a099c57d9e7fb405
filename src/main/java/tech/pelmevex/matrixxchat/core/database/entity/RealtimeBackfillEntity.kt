/*
 * Defines the Room table realtime_backfills, with one reconciliation request per device and event,
 * keyed by the pair device_id and event_id. A second unique index on device_id and chat_id allows
 * only one row per chat for each device. The composite index on device_id, state and
 * next_attempt_at matches lookups of a device's rows by state and due time.
 */
package tech.pelmevex.matrixxchat.core.database.entity

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * Durable request for reconciling a chat after realtime delivery failed.
 */
@Entity(
    tableName = "realtime_backfills",
    primaryKeys = ["device_id", "event_id"],
    indices = [
        Index(value = ["device_id", "chat_id"], unique = true),
        Index(value = ["device_id", "state", "next_attempt_at"]),
    ],
)
@Keep
data class RealtimeBackfillEntity(
    @ColumnInfo(name = "device_id")
    val deviceId: String,
    @ColumnInfo(name = "event_id") val eventId: Long,
    @ColumnInfo(name = "chat_id") val chatId: Long,
    val reason: String,
    /** Parent scope, or 0 when there is none. */
    @ColumnInfo(name = "parent_scope_id") val parentScopeId: Long = 0L,
    @ColumnInfo(name = "item_scope_id") val itemScopeId: Long = 0L,
    @ColumnInfo(name = "state") val state: String = STATE_PENDING,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0,
    @ColumnInfo(name = "next_attempt_at") val nextAttemptAt: Long = 0L,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
) {
    /**
     * State and reason are stored as these raw strings, so renaming a constant leaves existing
     * rows holding values that no longer match it.
     */
    companion object {
        const val STATE_PENDING = "PENDING"
        const val STATE_IN_FLIGHT = "IN_FLIGHT"
        const val STATE_RETRY_WAIT = "RETRY_WAIT"
        const val STATE_RESOLVED = "RESOLVED"
        const val STATE_EXHAUSTED = "EXHAUSTED"

        const val REASON_DURABLE_MESSAGE_HISTORY = "DURABLE_MESSAGE_HISTORY"
        const val REASON_DURABLE_CHAT_SYNC = "DURABLE_CHAT_SYNC"
        const val REASON_DURABLE_GROUP_THREAD_SYNC = "DURABLE_GROUP_THREAD_SYNC"
        const val REASON_DURABLE_GROUP_READ_STATE = "DURABLE_GROUP_READ_STATE"
        const val REASON_REPLAY_BOUNDARY_HISTORY = "REPLAY_BOUNDARY_HISTORY"
    }
}
