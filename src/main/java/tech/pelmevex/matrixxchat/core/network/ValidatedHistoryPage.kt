/*
 * One history page with a boundary state and an optional cursor on each side, plus a watermark, a
 * source revision, gaps and an optional missing target.
 */
package tech.pelmevex.matrixxchat.core.network

import tech.pelmevex.matrixxchat.core.model.BoundaryState

data class ValidatedHistoryPage(
    val items: List<MessageDto>,
    val olderBoundary: BoundaryState,
    val newerBoundary: BoundaryState,
    val olderCursor: String?,
    val newerCursor: String?,
    val snapshotHighWatermark: Long,
    val sourceRevision: String,
    val gaps: List<HistoryGapDto>,
    val missingTarget: MissingTargetDto?,
)
