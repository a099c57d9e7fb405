/*
 * Pins down MessageOrdering: rows with a chatIdx come first in chatIdx order, then rows without
 * one in localSequence order.
 */
package tech.pelmevex.matrixxchat.core.model

import org.junit.Assert.assertEquals
import org.junit.Test

class MessageOrderingTest {
    private fun message(localId: String, chatIdx: Long?, localSequence: Long) = Message(
        localId = localId,
        chatId = 7,
        chatIdx = chatIdx,
        localSequence = localSequence,
        senderId = 1,
        text = "m",
        createdAt = 1,
        deliveryState = DeliveryState.DELIVERED,
        isOutgoing = false,
    )

    @Test
    fun confirmedRowsByChatIdxThenPlaceholdersBySequence() {
        val ordered = listOf(
            message("p2", null, 2),
            message("c5", 5, 9),
            message("p1", null, 1),
            message("c3b", 3, 0),
            message("c3a", 3, 0),
        ).sortedWith(MessageOrdering)
        // c3b is listed before c3a and sortedWith is stable, so c3a coming first shows that the
        // comparator itself breaks the tie between equal chatIdx and sequence.
        assertEquals(listOf("c3a", "c3b", "c5", "p1", "p2"), ordered.map { it.localId })
    }
}
