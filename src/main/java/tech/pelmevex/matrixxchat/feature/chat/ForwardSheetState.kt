/*
 * Holds the state of the sheet for forwarding messages: the source chat and selected message ids,
 * the candidate destinations, the search text, the chosen destinations with an optional topic for
 * each, and an optional comment. The two computed properties and selectedTopic derive their views
 * from these fields on every read, so only the fields need updating. The init block checks the
 * invariants, so any construction or copy() that breaks one throws IllegalArgumentException.
 */
package tech.pelmevex.matrixxchat.feature.chat

internal data class ForwardSheetState(
    val visible: Boolean = false,
    val sourceChatId: Long? = null,
    val selectedMessageLocalIds: List<String> = emptyList(),
    val destinations: List<ForwardDestinationUiModel> = emptyList(),
    val searchQuery: String = "",
    val selectedDestinationChatIds: Set<Long> = emptySet(),
    val selectedTopicIdsByDestination: Map<Long, String> = emptyMap(),
    val comment: String = "",
    val copyEnabled: Boolean = true,
    val forwardContractAvailable: Boolean = false,
    val sendAttempted: Boolean = false,
) {
    val filteredDestinations: List<ForwardDestinationUiModel>
        get() {
            // The query is trimmed, so a blank or whitespace-only search shows every destination;
            // for " dev ", a destination titled "Devices" matches, and so does one that has a
            // topic titled "Dev notes".
            val query = searchQuery.trim()
            if (query.isEmpty()) return destinations
            return destinations.filter { destination ->
                destination.title.contains(query, ignoreCase = true) ||
                    destination.topics.any { topic -> topic.title.contains(query, ignoreCase = true) }
            }
        }

    /**
     * Keeps the order of destinations and ignores selected ids that have no matching destination.
     */
    val selectedDestinations: List<ForwardDestinationUiModel>
        get() = destinations.filter { destination -> selectedDestinationChatIds.contains(destination.chatId) }

    fun selectedTopic(destination: ForwardDestinationUiModel): ForwardTopicUiModel? {
        // Returns null when no topic is chosen for this chat, or when the stored id matches none
        // of the destination's topics.
        val selectedTopicId = selectedTopicIdsByDestination[destination.chatId] ?: return null
        return destination.topics.firstOrNull { topic -> topic.topicId == selectedTopicId }
    }

    init {
        require(sourceChatId == null || sourceChatId > 0) {
            "Forward source chat id must be positive"
        }
        require(selectedMessageLocalIds.all { localId -> localId.isNotBlank() }) {
            "Forward message ids must not be blank"
        }
        // Comparing the distinct size to the full size finds duplicates; ["a", "a"] gives 1
        // against 2 and is rejected.
        require(selectedMessageLocalIds.distinct().size == selectedMessageLocalIds.size) {
            "Forward message ids must be unique"
        }
        require(destinations.map { destination -> destination.chatId }.distinct().size == destinations.size) {
            "Forward destination chat ids must be unique"
        }
        require(searchQuery.length <= MAX_SEARCH_QUERY_LENGTH) {
            "Forward search query is too long"
        }
        require(comment.length <= MAX_COMMENT_LENGTH) {
            "Forward comment is too long"
        }
        // Only the selected ids are checked here; a selected id does not need to appear among the
        // destinations.
        require(selectedDestinationChatIds.all { chatId -> chatId > 0 }) {
            "Selected forward destinations must be positive"
        }
        // A topic id must also be non-blank and at most MAX_TOPIC_ID_LENGTH characters long; its
        // chat id must be positive.
        require(
            selectedTopicIdsByDestination.all { (chatId, topicId) ->
                chatId > 0 && topicId.isNotBlank() && topicId.length <= MAX_TOPIC_ID_LENGTH
            },
        ) {
            "Selected forward topic routing is invalid"
        }
    }

    companion object {
        const val MAX_SEARCH_QUERY_LENGTH: Int = 100
        const val MAX_COMMENT_LENGTH: Int = 4_096
        private const val MAX_TOPIC_ID_LENGTH: Int = 160
    }
}
