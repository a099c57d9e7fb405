/*
 * Wraps a conversation reference that must be 1 to 128 ASCII letters, digits, underscores or
 * hyphens; the check runs on every construction.
 */
package tech.pelmevex.matrixxchat.core.session

public data class ExternalChatTarget(
    val conversationRef: String
) {
    init {
        require(conversationRef.matches(validConversationReference)) { "Invalid external conversation reference" }
    }

    companion object {
        private val validConversationReference = Regex("[A-Za-z0-9_-]{1,128}")
    }
}
