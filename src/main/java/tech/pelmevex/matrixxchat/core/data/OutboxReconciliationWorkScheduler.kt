/*
 * Schedules background reconciliation work: queue a run, or cancel it and wait.
 */
package tech.pelmevex.matrixxchat.core.data

interface OutboxReconciliationWorkScheduler {
    suspend fun enqueue()
    suspend fun cancelAndAwait()
}
