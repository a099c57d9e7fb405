/*
 * Holds one page of history decoded from JSON, with cursors and flags for paging older or newer,
 * plus any reported gaps.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The cursors, gaps and missingTarget may be absent from the JSON and take their defaults, but the
 * two flags, the watermark and the revision have no defaults, so decoding fails without them.
 */
@Serializable
data class HistoryPageDto(
    @SerialName("older_cursor")
    val olderCursor: String? = null,
    @SerialName("newer_cursor")
    val newerCursor: String? = null,
    @SerialName("has_older")
    val hasOlder: Boolean,
    @SerialName("has_newer")
    val hasNewer: Boolean,
    @SerialName("snapshot_high_watermark")
    val snapshotHighWatermark: Long,
    @SerialName("source_revision")
    val sourceRevision: String,
    val gaps: List<HistoryGapDto> = emptyList(),
    @SerialName("missing_target")
    val missingTarget: MissingTargetDto? = null,
)
