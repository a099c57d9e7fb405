/*
 * Describes one chat that a forward can be sent to, with its send state and topic choices. The
 * init block throws IllegalArgumentException at construction when the values are inconsistent.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class ForwardDestinationUiModel(
    val chatId: Long,
    val title: String,
    val canSend: Boolean,
    val capabilityTrusted: Boolean,
    val slowModeRemainingSeconds: Int = 0,
    val topics: List<ForwardTopicUiModel> = emptyList(),
    /** Whether a topic must be selected before forwarding to this destination. */
    val topicRequired: Boolean = false,
) {
    init {
        require(chatId > 0L) { "Forward destination chat id must be positive" }
        require(title.isNotBlank()) { "Forward destination title must not be blank" }
        require(slowModeRemainingSeconds >= 0) { "Forward slow-mode countdown must not be negative" }
        // If two topics share an id, distinctBy drops one, the sizes differ, and construction
        // fails.
        require(topics.distinctBy { it.topicId }.size == topics.size) {
            "Forward topic ids must be unique per destination"
        }
        // Only a required topic needs choices, so topicRequired false with an empty topic list is
        // allowed.
        require(!topicRequired || topics.isNotEmpty()) { "A required forward topic must have choices" }
    }
}
