/*
 * Suspending single-method contract turning an outbox candidate into a send attempt result.
 */
package tech.pelmevex.matrixxchat.core.data

fun interface MessageSendRemote {
    suspend fun send(candidate: OutboxSendCandidate): MessageSendAttemptResult
}
