/*
 * Checks the client-side validation of two sync responses. A history page must carry the requested
 * contract version and list items in ascending chatIdx, and its hasOlder and hasNewer flags become
 * boundary states. A chat changes page must carry its own contract version and must not hand back
 * the cursor it was sent.
 */
package tech.pelmevex.matrixxchat.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import tech.pelmevex.matrixxchat.core.model.BoundaryState
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent

class SyncVNextContractTest {
    /**
     * Cursors here are a fixed prefix followed by 16 characters, the same shape as the chat
     * cursors below.
     */
    private val olderCursor = "mhc1_" + "a".repeat(16)

    private fun message(chatIdx: Long) =
        MessageDto(messageId = 100 + chatIdx, chatId = 7, chatIdx = chatIdx, senderId = 1, typ = 1, content = "m", sendTime = 1_700_000_000)

    private fun historyPage(items: List<MessageDto>, version: String = "history-v2") = HistoryVNextData(
        contractVersion = version,
        items = items,
        page = HistoryPageDto(olderCursor = olderCursor, hasOlder = true, hasNewer = false, snapshotHighWatermark = 10, sourceRevision = "r1"),
        serverTime = 1_700_000_000,
    )

    @Test
    fun historyPageValidation() {
        // A Latest request for chat 7 with a limit of 20.
        val request = SyncVNextContract.historyRequest(HistoryLoadIntent.Latest(7), limit = 20)
        val page = SyncVNextContract.validateHistoryPage(request, historyPage(listOf(message(9), message(10))))
        assertEquals(listOf(9L, 10L), page.items.map { it.chatIdx })
        // hasOlder true maps to MORE_AVAILABLE, and hasNewer false maps to COMPLETE.
        assertEquals(BoundaryState.MORE_AVAILABLE, page.olderBoundary)
        assertEquals(BoundaryState.COMPLETE, page.newerBoundary)

        assertThrows(SyncContractViolationException::class.java) {
            // Items 10 then 9 break ascending chatIdx order.
            SyncVNextContract.validateHistoryPage(request, historyPage(listOf(message(10), message(9))))
        }
        assertThrows(SyncContractViolationException::class.java) {
            // The request expects history-v2, so history-v3 is a violation.
            SyncVNextContract.validateHistoryPage(request, historyPage(listOf(message(9)), version = "history-v3"))
        }
    }

    @Test
    fun chatChangesValidation() {
        val cursor = "ccc1_" + "a".repeat(16)
        val request = ChatChangesRequest(cursor = cursor, limit = 50)
        val change = ChatChangeDto(
            sequence = 3,
            kind = ChatChangeKindDto.UPSERT,
            chatId = 7,
            revision = "r3",
            chat = ChatDto(chatId = 7, name = "c", revision = "r3"),
        )
        fun changes(next: String, version: String = "chat-changes-v1") = ChatChangesData(
            contractVersion = version,
            changes = listOf(change),
            page = ChatChangesPageDto(nextCursor = next, hasMore = false, watermark = 3),
            serverTime = 1_700_000_000,
        )
        val advanced = "ccc1_" + "b".repeat(16)
        assertEquals(advanced, SyncVNextContract.validateChatChanges(request, changes(advanced)).nextCursor)

        assertThrows(SyncContractViolationException::class.java) {
            // A next cursor equal to the request's own cursor is rejected.
            SyncVNextContract.validateChatChanges(request, changes(cursor))
        }
        assertThrows(SyncContractViolationException::class.java) {
            SyncVNextContract.validateChatChanges(request, changes(advanced, version = "chat-changes-v2"))
        }
    }
}
