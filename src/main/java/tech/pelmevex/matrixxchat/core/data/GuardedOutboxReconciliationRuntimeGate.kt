/*
 * Decides whether outbox reconciliation may run. Local prerequisites and a non-blank access token
 * must hold before the wrapped deployment capability is consulted. A failure of that lookup reads
 * as UNKNOWN, not DISABLED.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException

import tech.pelmevex.matrixxchat.core.network.AccessTokenProvider

class GuardedOutboxReconciliationRuntimeGate(
    private val prerequisites: OutboxReconciliationPrerequisites,
    private val accessTokenProvider: AccessTokenProvider,
    private val deploymentCapability: OutboxReconciliationRuntimeGate,
) : OutboxReconciliationRuntimeGate {
    override suspend fun state(): OutboxStatusCapabilityState {
        // Prerequisites are checked first, so the token provider is skipped when they are not
        // ready; a null or blank token also yields DISABLED.
        if (!prerequisites.ready || accessTokenProvider.accessToken().isNullOrBlank()) {
            return OutboxStatusCapabilityState.DISABLED
        }
        return try {
            deploymentCapability.state()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Cancellation was rethrown above; every other exception becomes UNKNOWN.
            OutboxStatusCapabilityState.UNKNOWN
        }
    }
}
