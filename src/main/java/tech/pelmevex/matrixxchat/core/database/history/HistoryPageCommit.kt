/*
 * Bundles one fetched history page for a chat thread into a single immutable value. It holds the
 * page's items, its older and newer boundaries and cursors, any gaps, and the request's identity
 * and digest. Callers must supply chatId, threadScope, contractVersion, mode, authoritative,
 * requestKey, responseDigest, items, both boundaries and committedAt; the other fields have
 * defaults.
 */
package tech.pelmevex.matrixxchat.core.database.history

import tech.pelmevex.matrixxchat.core.model.BoundaryState

/**
 * As a data class, its equality compares every field, including items and committedAt, so commits
 * that differ only in timestamp are not equal.
 */
data class HistoryPageCommit(
    val chatId: Long,
    val threadScope: String,
    val streamKind: String = "message",
    val contractVersion: String,
    val mode: HistoryCommitMode,
    val authoritative: Boolean,
    val requestCursor: String? = null,
    val requestKey: String,
    val responseDigest: String,
    val items: List<RemoteMessagePatch>,
    val olderBoundary: BoundaryState,
    val newerBoundary: BoundaryState,
    val olderCursor: String? = null,
    val newerCursor: String? = null,
    val snapshotHighWatermark: Long? = null,
    val sourceRevision: String? = null,
    val gaps: List<RemoteHistoryGap> = emptyList(),
    val missingTarget: Boolean = false,
    val resolvedGapStart: Long? = null,
    val resolvedGapEnd: Long? = null,
    val committedAt: Long,
)
