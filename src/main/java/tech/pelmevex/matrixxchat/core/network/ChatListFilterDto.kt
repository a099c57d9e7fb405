/*
 * Serializable filter mapped to snake_case keys; omitted fields default to includeArchived false
 * and workspaceId null.
 */
package tech.pelmevex.matrixxchat.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatListFilterDto(
    @SerialName("include_archived") val includeArchived: Boolean = false,
    @SerialName("workspace_id") val workspaceId: Long? = null
)
