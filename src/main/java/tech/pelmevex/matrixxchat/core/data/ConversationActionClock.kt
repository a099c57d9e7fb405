package tech.pelmevex.matrixxchat.core.data

/** Injectable clock for conversation action timestamps. */
fun interface ConversationActionClock {
    /**
     * Returns epoch milliseconds, matching the now values passed to the store.
     */
    fun now(): Long
}
