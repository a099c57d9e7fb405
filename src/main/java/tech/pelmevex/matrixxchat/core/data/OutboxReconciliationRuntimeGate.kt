/*
 * Supplies the current outbox status capability state, read by a suspending call.
 */
package tech.pelmevex.matrixxchat.core.data

interface OutboxReconciliationRuntimeGate {
    suspend fun state(): OutboxStatusCapabilityState
}
