/*
 * Supplies conversation action timestamps from the system wall clock in milliseconds.
 */
package tech.pelmevex.matrixxchat.core.data

internal object ConversationActionCoordinatorClosure2 : ConversationActionClock {
    override fun now(): Long = System.currentTimeMillis()
}
