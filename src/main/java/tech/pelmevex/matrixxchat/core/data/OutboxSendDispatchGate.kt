/*
 * Declares a single suspending hook that returns an OutboxSendDispatchDecision.
 */
package tech.pelmevex.matrixxchat.core.data

interface OutboxSendDispatchGate {
    suspend fun beforeDispatch(): OutboxSendDispatchDecision
}
