/*
 * Lifecycle contract for an account's outbox reconciliation: start, stop, single run, close.
 */
package tech.pelmevex.matrixxchat.core.data

interface AccountOutboxReconciliationResource {
    suspend fun start()
    suspend fun stop()
    suspend fun runOnce(): AccountOutboxRunSummary
    suspend fun close()
}
