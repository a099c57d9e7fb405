/*
 * Declares a suspending source of the current outbox send runtime state.
 */
package tech.pelmevex.matrixxchat.core.data

interface OutboxSendRuntimeGate {
    suspend fun state(): OutboxSendRuntimeState
}
