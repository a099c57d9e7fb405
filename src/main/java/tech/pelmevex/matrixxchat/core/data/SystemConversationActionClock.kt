/*
 * Gives conversation actions their time from the system wall clock, in epoch milliseconds.
 */
package tech.pelmevex.matrixxchat.core.data

internal object SystemConversationActionClock : ConversationActionClock {
    override fun now(): Long = System.currentTimeMillis()
}
