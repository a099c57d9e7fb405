/*
 * Describes one topic offered for forwarding; construction throws when the id is not 1 to 160
 * letters, digits, colons, underscores or hyphens, or when the title is blank.
 */
package tech.pelmevex.matrixxchat.feature.chat

data class ForwardTopicUiModel(
    val topicId: String,
    val title: String,
) {
    init {
        require(topicId.matches(validOpaqueId)) {
            "Forward topic id is invalid"
        }
        require(title.isNotBlank()) {
            "Forward topic title must not be blank"
        }
    }

    private companion object {
        val validOpaqueId = Regex("[A-Za-z0-9:_-]{1,160}")
    }
}
