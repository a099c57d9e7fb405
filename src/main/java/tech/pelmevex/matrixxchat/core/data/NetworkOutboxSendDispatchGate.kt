/*
 * Gates each outbox send on a single read of the network state: only an online, validated
 * connection returns Ready, and any other combination returns NotDispatched with a code naming the
 * state.
 */
package tech.pelmevex.matrixxchat.core.data

import kotlinx.coroutines.flow.first

import tech.pelmevex.matrixxchat.core.model.ConnectionState
import tech.pelmevex.matrixxchat.core.network.NetworkMonitor

class NetworkOutboxSendDispatchGate(
    private val networkMonitor: NetworkMonitor,
) : OutboxSendDispatchGate {
    override suspend fun beforeDispatch(): OutboxSendDispatchDecision {
        // first() suspends until the flow emits once, uses that value and stops collecting.
        val network = networkMonitor.state.first()
        return if (
            network.state == ConnectionState.ONLINE &&
            network.validated
        ) {
            OutboxSendDispatchDecision.Ready
        } else {
            OutboxSendDispatchDecision.NotDispatched(
                when (network.state) {
                    ConnectionState.OFFLINE -> "send_preflight_offline_not_dispatched"
                    ConnectionState.CONNECTING -> "send_preflight_connecting_not_dispatched"
                    ConnectionState.DEGRADED -> "send_preflight_degraded_not_dispatched"
                    ConnectionState.REAUTH_REQUIRED -> "send_preflight_reauth_required_not_dispatched"
                    // Here the state is online but unvalidated, since online plus validated
                    // returned Ready above.
                    ConnectionState.ONLINE -> "send_preflight_unvalidated_not_dispatched"
                },
            )
        }
    }
}
