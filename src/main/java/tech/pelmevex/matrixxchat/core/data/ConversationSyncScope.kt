/*
 * Identifies a conversation sync slice by archive inclusion and an optional positive workspace id.
 */
package tech.pelmevex.matrixxchat.core.data

data class ConversationSyncScope(
    val includeArchived: Boolean = false,
    val workspaceId: Long? = null,
) {
    init {
        require(workspaceId == null || workspaceId > 0L) { "Workspace id must be positive" }
    }

    /**
     * Example: includeArchived true with workspace 7 gives chat-list-v3|archived=1|workspace=7,
     * and a null workspace gives workspace=*.
     */
    val storageKey: String
        get() = "chat-list-v3|archived=${if (includeArchived) 1 else 0}|workspace=${workspaceId ?: "*"}"
}
