/*
 * Exercises the account database's DAOs against a real SQLite file under Robolectric. open()
 * builds a fresh database for the account "dao_test" before each test, and close() shuts and
 * deletes it afterwards, so no rows carry over between tests. The tests cover conversation paging
 * with staged pin and mute overrides, the outbox send lifecycle, cancel and undo of a local send,
 * history page commits, the realtime event ledger with its backfill obligations, and group
 * read-state merging. The builders at the bottom fill entities with fixed values, mostly in chat
 * 7, so assertions can name ids directly.
 */
package tech.pelmevex.matrixxchat.core.database

import android.app.Application
import androidx.paging.PagingSource
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.database.entity.MessageEntity
import tech.pelmevex.matrixxchat.core.database.entity.OutboxOperationEntity
import tech.pelmevex.matrixxchat.core.database.history.HistoryCommitMode
import tech.pelmevex.matrixxchat.core.database.history.HistoryCommitOutcome
import tech.pelmevex.matrixxchat.core.database.history.HistoryPageCommit
import tech.pelmevex.matrixxchat.core.database.history.RemoteHistoryGap
import tech.pelmevex.matrixxchat.core.database.history.RemoteMessagePatch
import tech.pelmevex.matrixxchat.core.database.realtime.GroupMessageReadMemberPatch
import tech.pelmevex.matrixxchat.core.database.realtime.GroupMessageReadStatePatch
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeFrameCommit
import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeFrameCommitOutcome
import tech.pelmevex.matrixxchat.core.model.BoundaryState
import tech.pelmevex.matrixxchat.core.model.HistoryGapReason

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MatrixDatabaseDaoTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: MatrixDatabase

    @Before
    fun open() {
        db = DatabaseFactory.create(context, "dao_test")
    }

    @After
    fun close() {
        db.close()
        // The database is closed before its file is deleted. Deleting it keeps the next test's
        // open() from seeing this test's rows.
        DatabaseFactory.deleteAccountDatabase(context, "dao_test")
    }

    @Test
    fun conversationListPagesObservesAndAppliesOverrides() = runBlocking {
        val dao = db.conversationDao()
        // The activity values set the expected order: chat 2 (300) comes before chat 1 (100). Chat
        // 3 (200) is archived and must not appear in the list read below.
        dao.upsert(listOf(conversation(1, "One", 100), conversation(2, "Two", 300), conversation(3, "Three", 200, archived = true)))
        val source = dao.pagingSource(false, false, "", true, true)
        // A refresh with load size 1 returns only the newest visible chat. Its nextKey feeds the
        // append, which asks for 5 but gets only chat 1, because chat 3 is left out.
        val first = source.load(PagingSource.LoadParams.Refresh(null, 1, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf(2L), first.data.map { it.chatId })
        val second = source.load(PagingSource.LoadParams.Append(first.nextKey!!, 5, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf(1L), second.data.map { it.chatId })
        assertEquals("One", dao.observeConversation(1).first()?.title)
        // Of the visible titles only "Two" can match "tw", so a count of 1 means the title filter
        // ignores letter case.
        assertEquals(1, dao.observeVisibleCount(false, false, "tw").first())

        // A staged pin shows at once and moves the chat to the top; a rollback restores it.
        val pin = dao.stagePin(1, 500, "op-pin", 1_000)!!
        assertEquals(500L, dao.conversation(1)?.pinOverrideSort)
        // Chat 1 now leads although its activity (100) is older than chat 2's (300), so the staged
        // pin sort outranks activity in the list order.
        val pinned = dao.pagingSource(false, false, "", true, true).load(PagingSource.LoadParams.Refresh(null, 5, false))
        assertEquals(listOf(1L, 2L), (pinned as PagingSource.LoadResult.Page).data.map { it.chatId })
        // Rollback needs both the action key from the staged action and the same operation id.
        // Afterwards the override is gone again.
        assertTrue(dao.rollbackAction(pin.actionKey, "op-pin"))
        assertNull(dao.conversation(1)?.pinOverrideSort)

        val mute = dao.stageMute(2, true, "op-mute", 1_000)!!
        // Returns the number of action rows moved to sending, here 1. The override stays visible
        // while the action is in flight.
        assertEquals(1, dao.markActionSending(mute.actionKey, "op-mute", 1_100))
        assertEquals(true, dao.conversation(2)?.muteOverride)
        assertTrue(dao.completeAction(mute.actionKey, "op-mute"))
        assertTrue(dao.pendingActions().isEmpty())

        dao.updateArchive(1, true, "LOCAL", 20)
        // Archiving chat 1 puts it with chat 3 in the archived set. The unarchived count drops to
        // chat 2 alone, and the archived count becomes 2.
        assertEquals(1, dao.observeVisibleCount(false, false, "").first())
        assertEquals(2, dao.observeVisibleCount(true, false, "").first())
    }

    @Test
    fun messageIsEnqueuedClaimedAcknowledgedAndFailed() = runBlocking {
        // Chat 7 must exist because the acknowledgement below also updates its maxChatIdx.
        db.conversationDao().upsert(conversation(7, "Seven", 100))
        val write = db.messageWriteDao()
        // Inserts the message and its outbox operation together; inserted reports that the pair
        // was new.
        assertTrue(write.enqueueIdempotent(message("l1", "c1"), operation("o1", "c1", "l1")).inserted)
        assertEquals(1, db.outboxDao().dueMessageSends(2_000, 10).size)

        assertTrue(write.beginSend("o1", "c1", "l1", 7, "send-1", 5_000, 2_000))
        assertEquals("SENDING", write.messageByLocalId("l1")?.deliveryState)
        assertTrue(write.acknowledgeSend("o1", "c1", "l1", 7, "send-1", 55, 30, 2_100, "digest", 2_100))
        assertEquals("DELIVERED", write.messageByLocalId("l1")?.deliveryState)
        assertEquals("DELIVERED", db.outboxDao().operation("o1")?.state)
        // The acknowledged chatIdx 30 becomes chat 7's maxChatIdx.
        assertEquals(30L, db.conversationDao().conversation(7)?.maxChatIdx)

        // A rejection code longer than 16 bytes still fails the send.
        write.enqueueIdempotent(message("l2", "c2"), operation("o2", "c2", "l2"))
        assertTrue(write.beginSend("o2", "c2", "l2", 7, "send-1", 5_000, 2_000))
        assertTrue(write.rejectSend("o2", "c2", "l2", 7, "send-1", "send_local_contract_invalid", 2_200))
        assertEquals("FAILED", write.messageByLocalId("l2")?.deliveryState)
        assertEquals("FAILED", db.outboxDao().operation("o2")?.state)

        // An expired lease goes to reconciliation, whose committed status is applied.
        write.enqueueIdempotent(message("l3", "c3"), operation("o3", "c3", "l3"))
        assertTrue(write.beginSend("o3", "c3", "l3", 7, "send-1", 5_000, 2_000))
        // At 6_000, o3's lease (5_000, given to beginSend) has run out. o1 is delivered and o2 has
        // failed, so o3 is the one row moved to an unknown result and the count is 1.
        assertEquals(1, db.outboxDao().recoverExpiredSendingAsUnknown(6_000, 6_000))
        // Opens reconciliation for o3 with the token status-1 and returns the one row changed. The
        // acknowledgement that follows presents the same token.
        assertEquals(1, db.outboxDao().beginReconciliation("o3", "status-1", 9_000, 6_000))
        assertTrue(write.acknowledgeReconciliation("o3", "c3", "status-1", 56, 31, 6_100, "digest", 6_100))
        assertEquals("DELIVERED", write.messageByLocalId("l3")?.deliveryState)
        assertEquals("DELIVERED", db.outboxDao().operation("o3")?.state)
    }

    @Test
    fun localSendIsCancelledAndRestoredByUndo() = runBlocking {
        db.conversationDao().upsert(conversation(7, "Seven", 100))
        db.messageWriteDao().enqueueIdempotent(message("l1", "c1"), operation("o1", "c1", "l1"))
        val undo = db.messageUndoDao()
        assertEquals(1, undo.observeCancellableMessageSends(7, "").first().size)

        // Returns the undo action, or null when nothing could be cancelled, hence the !!. The id
        // a1 becomes its actionId.
        val action = undo.cancelLocalSend(7, "l1", "a1", 5_000)!!
        assertEquals("CANCELLED", db.messageWriteDao().messageByLocalId("l1")?.deliveryState)
        assertEquals("CANCELLED", db.outboxDao().operation("o1")?.state)
        assertEquals("a1", undo.observePendingAction(7).first()?.actionId)
        assertEquals("", db.conversationDao().conversation(7)?.preview)

        // The presentation id 1 passed here is the one the pending feedback reports below.
        // acknowledgeUndoFeedback must repeat it to clear that feedback.
        assertEquals("UNDONE_FEEDBACK_PENDING", undo.undoLocalSend(action.actionId, 1, 6_000)?.state)
        assertEquals("QUEUED", db.messageWriteDao().messageByLocalId("l1")?.deliveryState)
        assertEquals("QUEUED", db.outboxDao().operation("o1")?.state)
        assertEquals("hi", db.conversationDao().conversation(7)?.preview)
        assertEquals(1L, undo.observePendingFeedback(7).first()?.presentationId)
        assertTrue(undo.acknowledgeUndoFeedback("a1", 1, 7_000))
        assertNull(undo.observePendingFeedback(7).first())
    }

    @Test
    fun historyPageCommitsWindowAndGaps() = runBlocking {
        val dao = db.historyDao()
        val commit = HistoryPageCommit(
            chatId = 7, threadScope = "", contractVersion = "history-v2", mode = HistoryCommitMode.LATEST,
            authoritative = true, requestKey = "k1", responseDigest = "r1",
            items = listOf(remote(10), remote(11)),
            olderBoundary = BoundaryState.MORE_AVAILABLE, newerBoundary = BoundaryState.COMPLETE,
            olderCursor = "older-1", snapshotHighWatermark = 11, sourceRevision = "rev",
            gaps = listOf(RemoteHistoryGap(3, 5, HistoryGapReason.TEMPORARY_UNAVAILABLE, nextAttemptAt = 500)),
            committedAt = 1_000,
        )
        assertEquals(HistoryCommitOutcome.APPLIED, dao.commitPage(commit))
        // Committing the identical page again is reported as REPLAYED instead of being applied a
        // second time.
        assertEquals(HistoryCommitOutcome.REPLAYED, dao.commitPage(commit))
        val window = dao.observeWindow(7).first()!!
        assertEquals(10L to 11L, window.oldestChatIdx to window.newestChatIdx)
        assertEquals("MORE_AVAILABLE", window.serverOlderBoundary)
        assertEquals("older-1", window.olderCursor)
        assertEquals(listOf(3L to 5L), dao.observeGaps(7).first().map { it.startIdx to it.endIdx })
        // The gap's nextAttemptAt is 500, so it is due when asked at 600 but not yet at 400. The
        // page's gap is filed under the message stream.
        assertEquals(1, dao.dueGaps(7, "", "message", 600).size)
        assertTrue(dao.dueGaps(7, "", "message", 400).isEmpty())
        // chatIdx 10 resolves to m10, the localId the remote builder gives that item.
        assertEquals("m10", dao.localIdForChatIdx(7, 10))
    }

    @Test
    fun realtimeFrameIsCommittedAckedRecoveredAndCompacted() = runBlocking {
        val dao = db.realtimeDao()
        // Frame 1 touches chat 7 and frame 2 below touches chat 8. Each frame leaves one backfill
        // obligation to claim.
        val frame = RealtimeFrameCommit("dev", 1, "a".repeat(64), "MESSAGE", setOf(7L), committedAt = 1_000)
        assertEquals(RealtimeFrameCommitOutcome.APPLIED, dao.commitFrame(frame))
        assertEquals(RealtimeFrameCommitOutcome.REPLAYED, dao.commitFrame(frame))
        dao.commitFrame(RealtimeFrameCommit("dev", 2, "b".repeat(64), "CHAT_READ", setOf(8L), committedAt = 1_100))
        assertEquals(1L, dao.confirmAck("dev", 1, 2_000).lastAckedEventId)
        assertEquals(2L, dao.confirmAck("dev", 2, 2_000).lastAckedEventId)

        val first = dao.claimNextBackfill("dev", 3_000, 4_000, null, emptyList(), 10)!!
        // The obligation from the MESSAGE frame comes back first, with reason
        // DURABLE_MESSAGE_HISTORY.
        assertEquals(7L to "DURABLE_MESSAGE_HISTORY", first.chatId to first.reason)
        assertEquals(1, dao.resolveBackfillLease(first, 3_100))
        val second = dao.claimNextBackfill("dev", 3_000, 4_000, null, emptyList(), 10)!!
        assertEquals(8L, second.chatId)
        // Failing the lease schedules one retry. Chat 8's obligation stays, but it cannot be
        // claimed at 3_200, as the next line checks.
        assertEquals(1, dao.failBackfillLease(second, 3_100, 5_000, 3, "timeout").retryScheduledCount)
        assertNull(dao.claimNextBackfill("dev", 3_200, 4_000, null, emptyList(), 10))

        // Event 1 has only a resolved obligation left; event 2 still waits for its retry.
        val compaction = dao.compactLedger("dev", 10_000)
        assertEquals(listOf(1, 1, 1), listOf(compaction.selectedEventCount, compaction.deletedEventCount, compaction.deletedBackfillCount))
        assertNull(dao.event("dev", 1))
        assertEquals(2L, dao.event("dev", 2)?.eventId)
    }

    @Test
    fun groupReadStateMergeKeepsNewestEvent() = runBlocking {
        val dao = db.groupRecoveryDao()
        dao.mergeMessageReadStates(listOf(readState(sourceEventId = 5, readers = listOf(3L, 4L))))
        // Event 4 is older than the stored event 5, so this merge changes nothing and readers 3
        // and 4 remain.
        dao.mergeMessageReadStates(listOf(readState(sourceEventId = 4, readers = listOf(9L))))
        assertEquals(5L, dao.messageReadState(7, 100)?.sourceEventId)
        assertEquals(listOf(3L, 4L), dao.messageReadMembers(7, 100).map { it.userId })
        dao.mergeMessageReadStates(listOf(readState(sourceEventId = 6, readers = listOf(9L))))
        // Event 6 is newer and replaces the member list rather than adding to it, so only reader 9
        // is left.
        assertEquals(listOf(9L), dao.messageReadMembers(7, 100).map { it.userId })
        assertEquals(1, dao.messageReadState(7, 100)?.readCount)
    }

    /**
     * Arguments are positional in the entity's order. An archived chat gets archiveKind REMOTE and
     * any other chat gets NONE.
     */
    private fun conversation(chatId: Long, title: String, activity: Long, archived: Boolean = false) = ConversationEntity(
        chatId, title, "", 0L, activity, "", "STANDARD", null, null, null, "IDLE", null, 0L, null, null, null,
        20L, 0L, 0L, 0, 0, 0, archived, false, false, if (archived) "REMOTE" else "NONE", null, false, null, null, null, null,
    )

    private fun message(localId: String, cmid: String) = MessageEntity(
        localId = localId, cmid = cmid, chatId = 7, localSequence = 0, senderId = 9, type = "text", text = "hi",
        payloadDigest = "digest", createdAt = 1_000, deliveryState = "QUEUED", isOutgoing = true,
    )

    private fun operation(operationId: String, cmid: String, localId: String) = OutboxOperationEntity(
        operationId = operationId, cmid = cmid, messageLocalId = localId, chatId = 7, operationKind = "SEND_MESSAGE",
        payload = "hi", state = "QUEUED", createdAt = 1_000, updatedAt = 1_000,
    )

    /**
     * Derives localId m<chatIdx> and text t<chatIdx>, so assertions can predict ids from the index
     * alone.
     */
    private fun remote(chatIdx: Long) = RemoteMessagePatch(
        "m$chatIdx", 1_000 + chatIdx, null, 7, chatIdx, 9, "text", "t$chatIdx", "d$chatIdx", 900 + chatIdx, "",
    )

    private fun readState(sourceEventId: Long, readers: List<Long>) = GroupMessageReadStatePatch(
        chatId = 7, groupId = 70, messageId = 100, readCount = readers.size, unreadCount = 0, totalCount = readers.size,
        sourceEventId = sourceEventId, updatedAt = 1_000,
        members = readers.map { GroupMessageReadMemberPatch(it, "u$it", "", "", "", "", true, 1_000 + it) },
    )
}
