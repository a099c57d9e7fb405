/*
 * Suspending source that reports the deployment's push capability state.
 */
package tech.pelmevex.matrixxchat.core.push

interface PushDeploymentCapabilitySource {
    suspend fun state(): PushCapabilityState
}
