/*
 * Reports the current conversation sync capability state, fetched anew on each suspending call.
 */
package tech.pelmevex.matrixxchat.core.data

interface ConversationSyncRuntimeGate {
    suspend fun state(): ConversationSyncCapabilityState
}
