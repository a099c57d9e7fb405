/*
 * Caller-facing outcome of a conversation action: applied, missing conversation, server rejection
 * with code and message, skipped without authentication, or transport failure.
 */
package tech.pelmevex.matrixxchat.core.data

sealed interface ConversationActionResult {
    data object Applied : ConversationActionResult
    data object MissingConversation : ConversationActionResult

    data class Rejected(
        val code: Int,
        val message: String,
    ) : ConversationActionResult

    data object SkippedUnauthenticated : ConversationActionResult
    data object TransportFailure : ConversationActionResult
}
