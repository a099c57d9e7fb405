package tech.pelmevex.matrixxchat.feature.conversations

import tech.pelmevex.matrixxchat.core.data.ConversationListFilter
import tech.pelmevex.matrixxchat.core.data.ConversationListStatus

/**
 * List facts of the selected filter; canPaginateAge tells the list whether it may page older
 * conversations.
 */
internal data class ConversationsListPolicy(
    val filter: ConversationListFilter,
    val listStatus: ConversationListStatus,
    val refreshing: Boolean,
    val canPaginateAge: Boolean,
)

/** Age pagination is open by default; the view model closes it while a search is pending. */
internal fun conversationsListPolicy(
    selectedFilter: ConversationListFilter,
    status: ConversationListStatus,
    isRefreshing: Boolean,
): ConversationsListPolicy = ConversationsListPolicy(
    filter = selectedFilter,
    listStatus = status,
    refreshing = isRefreshing,
    canPaginateAge = true,
)
