/*
 * Carries a chat snapshot's paging cursor, more-pages flag, revision and change cursor.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatSnapshotPageDto(
    @SerialName("next_cursor") val nextCursor: String? = null,
    @SerialName("has_more") val hasMore: Boolean,
    @SerialName("snapshot_revision") val snapshotRevision: String,
    @SerialName("change_cursor") val changeCursor: String,
)
