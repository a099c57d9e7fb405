/*
 * Lifecycle states of an outbox entry; OutboxStateMachine defines the allowed moves between them.
 */
package tech.pelmevex.matrixxchat.core.model

enum class OutboxState {
    QUEUED,
    SENDING,
    RESULT_UNKNOWN,
    RECONCILING,
    RETRY_WAIT,
    DELIVERED,
    FAILED,
    CANCELLED,
}
