package tech.pelmevex.matrixxchat.core.data

/** Provides unique IDs for conversation operations. */
fun interface ConversationOperationIdFactory {
    /**
     * Each call is expected to return a distinct ID.
     */
    fun create(): String
}
