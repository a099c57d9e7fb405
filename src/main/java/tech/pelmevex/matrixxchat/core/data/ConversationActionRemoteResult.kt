/*
 * Server reply to one action: accepted, or rejected with a code and message.
 */
package tech.pelmevex.matrixxchat.core.data

sealed interface ConversationActionRemoteResult {
    data object Accepted : ConversationActionRemoteResult

    data class Rejected(
        val code: Int,
        val message: String,
    ) : ConversationActionRemoteResult
}
