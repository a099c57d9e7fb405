/*
 * Holds one text message to be placed in the durable outbox. Construction rejects any field that
 * fails validation, so every instance that exists is already valid.
 */
package tech.pelmevex.matrixxchat.core.data

public data class DurableTextOutboxCommand(
    val chatId: Long,
    val text: String,
    val threadScope: String = "",
    val operationId: String,
    val cmid: String,
    val messageLocalId: String,
    val createdAtMillis: Long,
) {
    init {
        require(chatId > 0L) { "Durable text chat id must be positive" }
        // The text must already be trimmed. For example, "hello " with a trailing space fails
        // because it differs from its trimmed form. The length limit counts UTF-16 chars.
        require(text.isNotEmpty() && text == text.trim() && text.length <= MAX_TEXT_LENGTH) {
            "Durable text must be normalized, non-empty, and bounded"
        }
        // An empty thread scope, which is the default, skips the identity pattern check.
        require(threadScope.isEmpty() || validIdentity.matches(threadScope)) { "Invalid durable thread scope" }
        require(validIdentity.matches(operationId)) { "Invalid durable operation id" }
        require(validIdentity.matches(cmid)) { "Invalid durable cmid" }
        require(validIdentity.matches(messageLocalId)) { "Invalid durable local message id" }
        require(createdAtMillis > 0L) { "Durable text creation time must be positive" }
    }

    public companion object {
        public const val MAX_TEXT_LENGTH: Int = 4096
        /**
         * Each identity is 1 to 160 ASCII letters, digits, colons, underscores or hyphens.
         */
        private val validIdentity: Regex = Regex("[A-Za-z0-9:_-]{1,160}")
    }
}
