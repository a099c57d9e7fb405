/*
 * Records a chat thread's history span: an optional index range plus older and newer boundary
 * states kept separately for local and server data.
 */
package tech.pelmevex.matrixxchat.core.model

import kotlinx.serialization.Serializable

/**
 * Only chatId and threadScope must be present when decoding; every other field falls back to its
 * default.
 */
@Serializable
data class HistoryWindow(
    val chatId: Long,
    val threadScope: String,
    val streamKind: String = "message",
    val oldestChatIdx: Long? = null,
    val newestChatIdx: Long? = null,
    val localOlder: BoundaryState = BoundaryState.UNKNOWN,
    val localNewer: BoundaryState = BoundaryState.UNKNOWN,
    val serverOlder: BoundaryState = BoundaryState.UNKNOWN,
    val serverNewer: BoundaryState = BoundaryState.UNKNOWN,
    val snapshotHighWatermark: Long? = null,
    val sourceRevision: String? = null
)
