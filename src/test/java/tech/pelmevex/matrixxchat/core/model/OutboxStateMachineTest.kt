/*
 * Spot-checks OutboxStateMachine's transition table. An unknown result may go on to reconciling
 * but not back to sending, a delivered operation cannot be re-queued, and requireTransition throws
 * IllegalArgumentException for a refused move.
 */
package tech.pelmevex.matrixxchat.core.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OutboxStateMachineTest {
    @Test
    fun outboxTransitionsFollowTheTable() {
        assertTrue(OutboxStateMachine.canTransition(OutboxState.RESULT_UNKNOWN, OutboxState.RECONCILING))
        assertFalse(OutboxStateMachine.canTransition(OutboxState.RESULT_UNKNOWN, OutboxState.SENDING))
        assertFalse(OutboxStateMachine.canTransition(OutboxState.DELIVERED, OutboxState.QUEUED))
        assertThrows(IllegalArgumentException::class.java) {
            OutboxStateMachine.requireTransition(OutboxState.CANCELLED, OutboxState.QUEUED)
        }
    }
}
