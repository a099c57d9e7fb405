/*
 * Holds one validated conversation-list request: filter, search text, activity ordering and page
 * size. Construction throws when the search is too long or the page size is out of range.
 */
package tech.pelmevex.matrixxchat.core.data

/**
 * Immutable page and filter boundary for conversation lists.
 */
data class ConversationListQuery(
    val filter: ConversationListFilter = ConversationListFilter.ACTIVE,
    val searchQuery: String = "",
    val activityOrdering: ConversationActivityOrderingPolicy =
        ConversationActivityOrderingPolicy.DRAFT_AND_LOCAL_ACTIVITY,
    val pageSize: Int = 50
) {
    init {
        require(searchQuery.length <= MAX_SEARCH_QUERY_LENGTH) {
            "Conversation search query must not exceed $MAX_SEARCH_QUERY_LENGTH characters"
        }
        // Both bounds are inclusive, so 10 and 200 pass, while 9 or 201 throws
        // IllegalArgumentException.
        require(pageSize in 10..200) {
            "Conversation page size must be between 10 and 200"
        }
    }

    companion object {
        const val MAX_SEARCH_QUERY_LENGTH: Int = 100
    }
}
