package tech.pelmevex.matrixxchat.feature.conversations

/**
 * Transient list wording: a refresh or row action outcome the screen shows until the next one.
 */
internal sealed interface ConversationNotice {
    data object SignInRequired : ConversationNotice

    data class Offline(val reason: String) : ConversationNotice

    data class ServerRejected(val message: String) : ConversationNotice

    data class ActionFailed(val reason: String) : ConversationNotice
}
