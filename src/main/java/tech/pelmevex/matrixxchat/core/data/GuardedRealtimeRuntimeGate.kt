/*
 * Reports realtime as enabled only when prerequisites are ready, an access token is non-blank and
 * the deployment capability gate agrees. Short-circuiting means the capability gate is asked only
 * after both local checks pass.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException

import tech.pelmevex.matrixxchat.core.network.AccessTokenProvider

class GuardedRealtimeRuntimeGate(
    private val prerequisites: RealtimeRuntimePrerequisites,
    private val accessTokenProvider: AccessTokenProvider,
    private val deploymentCapability: RealtimeRuntimeGate
) : RealtimeRuntimeGate {
    override suspend fun enabled(): Boolean =
        prerequisites.ready &&
            !accessTokenProvider.accessToken().isNullOrBlank() &&
            try {
                deploymentCapability.enabled()
            } catch (cancellation: CancellationException) {
                // Cancellation propagates; any other capability failure reads as disabled.
                throw cancellation
            } catch (_: Exception) {
                false
            }
}
