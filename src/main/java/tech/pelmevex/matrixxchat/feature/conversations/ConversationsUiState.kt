/*
 * Holds the conversation list screen's state as one immutable value. By default it shows the
 * active filter, with an empty, inactive search and nothing selected or revealed. It also starts
 * with no pending viewport command or notice, and age pagination is allowed.
 */
package tech.pelmevex.matrixxchat.feature.conversations

import tech.pelmevex.matrixxchat.core.data.ConversationListFilter
import tech.pelmevex.matrixxchat.core.data.ConversationListStatus

internal data class ConversationsUiState(
    val filter: ConversationListFilter = ConversationListFilter.ACTIVE,
    val searchQuery: String = "",
    val searchState: ConversationSearchState = ConversationSearchState.Inactive,
    val listStatus: ConversationListStatus = ConversationListStatus(),
    val refreshing: Boolean = false,
    val canPaginateAge: Boolean = true,
    val actionChatIds: Set<Long> = emptySet(),
    val selectedChatIds: Set<Long> = emptySet(),
    val revealedActionChatId: Long? = null,
    val filterAnchorConversationId: Long? = null,
    val filterViewportCommand: ConversationFilterViewportCommand? = null,
    val notice: ConversationNotice? = null,
)
