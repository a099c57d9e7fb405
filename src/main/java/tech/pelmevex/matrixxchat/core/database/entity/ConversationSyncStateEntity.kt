/*
 * Immutable record of sync progress for one scope: snapshot revision and cursor, change cursor,
 * numeric progress markers, and the last request's kind, cursor key and response digest.
 */
package tech.pelmevex.matrixxchat.core.database.entity

data class ConversationSyncStateEntity(
    val scopeKey: String,
    val contractVersion: String,
    val includeArchived: Boolean,
    val workspaceId: Long? = null,
    val phase: String,
    val snapshotRevision: String? = null,
    val nextSnapshotCursor: String? = null,
    val changeCursor: String? = null,
    val lastAppliedSequence: Long = 0,
    val lastWatermark: Long = 0,
    val lastServerTime: Long = 0,
    val lastRequestKind: String? = null,
    val lastRequestCursorKey: String? = null,
    val lastResponseDigest: String? = null,
    val updatedAt: Long
)
