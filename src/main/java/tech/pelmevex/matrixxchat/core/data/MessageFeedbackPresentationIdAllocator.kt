/*
 * Hands out Long identifiers one call at a time, and may suspend.
 */
package tech.pelmevex.matrixxchat.core.data

public interface MessageFeedbackPresentationIdAllocator {
    public suspend fun nextId(): Long
}
