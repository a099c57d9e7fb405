/*
 * Room entity for a gap in a chat's synced index range, with status, reason and retry fields.
 */
package tech.pelmevex.matrixxchat.core.database.entity

import androidx.room.Entity

/**
 * Because startIdx is part of the key, one chat, scope and stream kind can hold several gaps.
 */
@Entity(
    tableName = "sync_gaps",
    primaryKeys = ["chatId", "threadScope", "streamKind", "startIdx"],
)
data class SyncGapEntity(
    val chatId: Long,
    val threadScope: String,
    val streamKind: String,
    val startIdx: Long,
    val endIdx: Long,
    val status: String,
    val reason: String,
    val attemptCount: Int = 0,
    val nextAttemptAt: Long = 0,
    val lastError: String? = null,
)
