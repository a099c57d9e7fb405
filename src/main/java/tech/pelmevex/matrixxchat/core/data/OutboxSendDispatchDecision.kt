package tech.pelmevex.matrixxchat.core.data

/**
 * Preflight verdict before a send: dispatch now, or stop with proof that nothing left the device.
 */
sealed interface OutboxSendDispatchDecision {
    data object Ready : OutboxSendDispatchDecision
    /**
     * code names the reason the send stopped before dispatch.
     */
    data class NotDispatched(val code: String) : OutboxSendDispatchDecision
}
