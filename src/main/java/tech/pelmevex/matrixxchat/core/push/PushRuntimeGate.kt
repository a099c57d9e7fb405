/*
 * Suspending check that reports the push runtime state.
 */
package tech.pelmevex.matrixxchat.core.push

interface PushRuntimeGate {
    suspend fun state(): PushCapabilityState
}
