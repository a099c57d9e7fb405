package tech.pelmevex.matrixxchat.core.data

/** Repository-level state needed by list UIs that are not represented by PagingData. */
data class ConversationListStatus(
    val localItemCount: Int = 0,
    val remoteBoundary: ConversationRemoteBoundary = ConversationRemoteBoundary.UNKNOWN
)
