/*
 * Decides whether outbox sending may run. Missing prerequisites or a blank access token give
 * DISABLED right away. Otherwise the reconciliation gate's status capability chooses between
 * ENABLED and waiting.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException

import tech.pelmevex.matrixxchat.core.network.AccessTokenProvider

class GuardedOutboxSendRuntimeGate(
    private val prerequisites: OutboxSendPrerequisites,
    private val accessTokenProvider: AccessTokenProvider,
    private val statusCapability: OutboxReconciliationRuntimeGate
) : OutboxSendRuntimeGate {
    override suspend fun state(): OutboxSendRuntimeState {
        if (!prerequisites.ready) return OutboxSendRuntimeState.DISABLED
        if (accessTokenProvider.accessToken().isNullOrBlank()) return OutboxSendRuntimeState.DISABLED
        // Cancellation is rethrown so the coroutine still stops. Any other failure from the status
        // check counts as UNKNOWN, which ends in WAITING_FOR_STATUS_CAPABILITY rather than
        // DISABLED.
        val statusState = try {
            statusCapability.state()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            OutboxStatusCapabilityState.UNKNOWN
        }
        return if (statusState == OutboxStatusCapabilityState.ENABLED) {
            OutboxSendRuntimeState.ENABLED
        } else {
            OutboxSendRuntimeState.WAITING_FOR_STATUS_CAPABILITY
        }
    }
}
