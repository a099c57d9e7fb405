/*
 * Holds a table of permitted outbox state moves and checks proposed transitions against it.
 * DELIVERED and CANCELLED have no outgoing moves, so they are final.
 */
package tech.pelmevex.matrixxchat.core.model

object OutboxStateMachine {
    private val allowed = mapOf(
        OutboxState.QUEUED to setOf(OutboxState.SENDING, OutboxState.CANCELLED),
        OutboxState.SENDING to setOf(OutboxState.DELIVERED, OutboxState.RESULT_UNKNOWN, OutboxState.RETRY_WAIT, OutboxState.FAILED),
        OutboxState.RESULT_UNKNOWN to setOf(OutboxState.RECONCILING),
        OutboxState.RECONCILING to setOf(OutboxState.DELIVERED, OutboxState.RESULT_UNKNOWN, OutboxState.QUEUED, OutboxState.FAILED),
        OutboxState.RETRY_WAIT to setOf(OutboxState.QUEUED, OutboxState.CANCELLED),
        OutboxState.FAILED to setOf(OutboxState.QUEUED, OutboxState.CANCELLED),
        OutboxState.DELIVERED to emptySet(),
        OutboxState.CANCELLED to emptySet(),
    )

    /**
     * getValue cannot throw here because every OutboxState has a map entry. For example, SENDING
     * to QUEUED returns false.
     */
    fun canTransition(from: OutboxState, to: OutboxState): Boolean = to in allowed.getValue(from)

    /**
     * Throws IllegalArgumentException naming both states when the move is not permitted.
     */
    fun requireTransition(from: OutboxState, to: OutboxState) {
        require(canTransition(from, to)) { "Invalid outbox transition: $from -> $to" }
    }
}
