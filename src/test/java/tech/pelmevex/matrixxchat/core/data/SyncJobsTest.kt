/*
 * Robolectric tests of the data layer's sync jobs against a MockWebServer: history page loading
 * and gap repair, conversation-list snapshot and change syncing, a rejected pin, and the legacy
 * conversation refresh. Every test uses one Room database, one network client built from an
 * in-memory token and a device signer, and a shared action coordinator. close tears all of these
 * down and deletes the database, so the next test starts empty. Each test queues responses with
 * reply in the order the code under test will request them. path then takes the recorded requests
 * in that same order to check which endpoint each call hit.
 */
package tech.pelmevex.matrixxchat.core.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceEd25519Signer
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceKeyMaterial
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceSigningTimestampSource
import tech.pelmevex.matrixxchat.core.database.DatabaseFactory
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.ConnectionState
import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent
import tech.pelmevex.matrixxchat.core.model.NetworkState
import tech.pelmevex.matrixxchat.core.network.InMemoryAccessTokenStore
import tech.pelmevex.matrixxchat.core.network.MonotonicClock
import tech.pelmevex.matrixxchat.core.network.NetworkClientFactory
import tech.pelmevex.matrixxchat.core.network.NetworkMonitor
import tech.pelmevex.matrixxchat.core.network.ServerClock

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncJobsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A named database for this class, deleted again in close.
     */
    private val db = DatabaseFactory.create(context, "sync_jobs")
    private val server = MockWebServer().apply { start() }
    /**
     * Preloaded with token-1, so authenticated calls have a token to send.
     */
    private val tokens = InMemoryAccessTokenStore().apply { update("token-1") }
    /**
     * The key material is generated, encoded for the vault and decoded again, so the signer is
     * built through the same decode path that stored keys take. Its timestamp source always
     * returns 1_700_000_000_000.
     */
    private val signer = StoredDeviceEd25519Signer.create(
        StoredDeviceKeyMaterial.decode(StoredDeviceKeyMaterial.generate("device-1").encodeForVault()),
        StoredDeviceSigningTimestampSource { 1_700_000_000_000L },
    )
    private val client = NetworkClientFactory.createClient(server.url("/").toString(), "0.1.0-dev-debug", tokens, signer)
    /**
     * The monotonic clock is frozen at 1 ms, so whatever ServerClock derives from it does not move
     * during a test.
     */
    private val serverClock = ServerClock(object : MonotonicClock {
        override fun elapsedRealtimeMillis() = 1L
    })
    /**
     * This gate always reports ENABLED, so the loader and the sync coordinator never see sync as
     * switched off.
     */
    private val enabled = object : ConversationSyncRuntimeGate {
        override suspend fun state() = ConversationSyncCapabilityState.ENABLED
    }
    /**
     * Shared by the pin test and by both legacy repositories, which take it as a constructor
     * argument.
     */
    private val actions = ConversationActionCoordinator(
        RoomConversationActionStore(db.conversationDao()),
        ImConversationActionRemote(client.conversationListMutationApi),
        tokens,
    )

    @After
    fun close() {
        client.close()
        server.close()
        db.close()
        DatabaseFactory.deleteAccountDatabase(context, "sync_jobs")
    }

    /**
     * Wraps data in the envelope the client reads: code, msg and data. A nonzero code with null
     * data is how these tests make the server answer with an error, e.g. code 1 with
     * snapshot_expired.
     */
    private fun reply(data: String, code: Int = 0, msg: String = "") =
        server.enqueue(MockResponse.Builder().body("""{"code":$code,"msg":"$msg","data":$data}""").build())

    /**
     * takeRequest blocks until a request arrives and returns requests in arrival order, so each
     * call pairs with one queued reply.
     */
    private fun path() = server.takeRequest().url.encodedPath

    /**
     * Builds one chat item for the server's JSON. Only sort, other_read_idx and hide_chat_msg_idx
     * vary per call, and the revision is r followed by the id.
     */
    private fun chat(id: Long, sort: Long = 0, otherRead: Long = 0, hide: Long = 0) =
        """{"chat_id":$id,"name":"Chat $id","sort":$sort,"last_time":1700000000,"msg_idx":3,"other_read_idx":$otherRead,
            "hide_chat_msg_idx":$hide,"revision":"r$id"}"""

    /**
     * Writes a conversation straight into Room before any sync runs, with the given recording
     * state and draft id. The positional arguments follow ConversationEntity's constructor order.
     */
    private suspend fun seedChat(id: Long, recordingState: String = "IDLE", recordingDraftId: String? = null) =
        db.conversationDao().upsert(listOf(ConversationEntity(
            id, "Chat $id", "", 0L, 1L, "", "STANDARD", null, null, null, recordingState, recordingDraftId, 900L,
            null, null, null, 0L, 0L, 0L, 0, 0, 0, false, false, false, "NONE", null, false, null, null, null, null,
        )))

    @Test
    fun historyLoadCommitsThePageAndItsGapThenRepairsTheGap() = runBlocking {
        val loader = OfflineFirstHistoryLoader(
            RoomHistorySyncLocalStore(db.historyDao()), client.api, client.syncVNextApi, tokens, enabled, serverClock,
        )
        // The first page holds messages 5 and 9 and reports a gap from 6 to 8, so the load must
        // store two messages and one gap row.
        reply("""{"contract_version":"history-v2","items":[${message(5)},${message(9)}],"page":{"older_cursor":"mhc1_AAAAAAAAAAAAAAAAAAAA",
            "has_older":true,"has_newer":false,"snapshot_high_watermark":9,"source_revision":"rev-1",
            "gaps":[{"start_chat_idx":6,"end_chat_idx":8,"reason":"temporary_unavailable"}]},"server_time":1700000002}""")

        // targetGeneration 3 must come back unchanged in the result.
        val result = loader.load(HistoryLoadRequest(HistoryLoadIntent.Latest(CHAT), targetGeneration = 3)) as HistoryLoadResult.Stored

        assertEquals(2, result.insertedCount)
        assertEquals(1, result.gapCount)
        assertEquals(3L, result.targetGeneration)
        // The window spans the page's lowest and highest chat_idx, 5 and 9, with the gap lying
        // inside it.
        assertEquals(5L to 9L, result.window!!.oldestChatIdx to result.window.newestChatIdx)
        assertEquals(listOf(6L to 8L), db.historyDao().gaps(CHAT).map { it.startIdx to it.endIdx })
        assertEquals("/im/message/history/v2", path())

        // The repair page carries the missing messages 6, 7 and 8, which cover the whole gap.
        reply("""{"contract_version":"history-v2","items":[${message(6)},${message(7)},${message(8)}],"page":{"older_cursor":
            "mhc1_BBBBBBBBBBBBBBBBBBBB","has_older":true,"has_newer":true,"newer_cursor":"mhc1_CCCCCCCCCCCCCCCCCCCC",
            "snapshot_high_watermark":9,"source_revision":"rev-1"},"server_time":1700000003}""")
        // The single gap counts as one attempt with nothing left due, and its row is deleted
        // afterwards.
        assertEquals(HistoryGapRepairResult.Completed(attempted = 1, remainingDue = 0), loader.repairGaps(CHAT, "", 7L, 1))
        assertTrue(db.historyDao().gaps(CHAT).isEmpty())
    }

    /**
     * Message ids are 100 plus the index, e.g. idx 5 gives id 105, so every index maps to its own
     * id.
     */
    private fun message(idx: Long) =
        """{"id":${100 + idx},"chat_id":$CHAT,"chat_idx":$idx,"send_id":9,"typ":1,"content":"m$idx","send_time":1700000000,"thread_id":0}"""

    @Test
    fun conversationSyncAppliesSnapshotThenChangesAndRestartsOnSnapshotExpired() = runBlocking {
        // Chat 1 starts with a paused recording and draft-1, so the test can check whether a sync
        // page overwrites this local state.
        seedChat(1, recordingState = "PAUSED", recordingDraftId = "draft-1")
        val coordinator = ConversationSyncCoordinator(
            OfflineFirstConversationSyncRepository(RoomConversationSyncLocalStore(db.conversationSyncDao()), client.syncVNextApi, tokens, serverClock),
            enabled,
            object : NetworkMonitor {
                // Online and validated, so the network state gives the coordinator no reason to
                // hold back.
                override val state = flowOf(NetworkState(ConnectionState.ONLINE, validated = true))
            },
        )
        // The snapshot holds only chat 1 and hands out a change cursor. The first run reads this
        // snapshot and then fetches changes from that cursor.
        val snapshot = """{"contract_version":"chat-list-v3","items":[${chat(1)}],"page":{"has_more":false,
            "snapshot_revision":"s1","change_cursor":"ccc1_AAAAAAAAAAAAAAAAAAAA"},"server_time":1700000000}"""
        reply(snapshot)
        // The change page upserts chat 2, which the snapshot lacked.
        reply("""{"contract_version":"chat-changes-v1","changes":[{"sequence":1,"kind":"upsert","chat_id":2,"revision":"r2",
            "chat":${chat(2)}}],"page":{"next_cursor":"ccc1_BBBBBBBBBBBBBBBBBBBB","has_more":false,"watermark":1},"server_time":1700000001}""")

        assertTrue(coordinator.synchronize() is ConversationSyncRunResult.Completed)
        assertEquals(listOf("/im/chat/list/v3", "/im/chat/changes/v1"), listOf(path(), path()))
        assertEquals("Chat 2", db.conversationDao().conversation(2)?.title)
        // A sync page keeps the local recording draft of a chat it rewrites.
        assertEquals("draft-1", db.conversationDao().conversation(1)?.recordingDraftId)

        // The second run opens on the changes endpoint. Answering it with snapshot_expired makes
        // the coordinator fetch the snapshot again and then the changes, which makes three
        // requests in all.
        reply("null", code = 1, msg = "snapshot_expired")
        reply(snapshot)
        reply("""{"contract_version":"chat-changes-v1","changes":[],"page":{"next_cursor":"ccc1_AAAAAAAAAAAAAAAAAAAA",
            "has_more":false,"watermark":0},"server_time":1700000002}""")

        assertTrue(coordinator.synchronize() is ConversationSyncRunResult.Completed)
        assertEquals(listOf("/im/chat/changes/v1", "/im/chat/list/v3", "/im/chat/changes/v1"), listOf(path(), path(), path()))
    }

    @Test
    fun rejectedPinIsRolledBack() = runBlocking {
        seedChat(1)
        // A pin left staged by an interrupted call is staged again; the rollback still restores no pin.
        db.conversationDao().stagePin(1, 5, "interrupted", 1)
        // A 403 refuses the pin, and the result carries the code and msg exactly as sent.
        reply("null", code = 403, msg = "forbidden")

        assertEquals(ConversationActionResult.Rejected(403, "forbidden"), actions.setPinned(1, true))
        // The action request must carry a non-blank X-Idempotency-Key header.
        assertTrue(server.takeRequest().headers["X-Idempotency-Key"]!!.isNotBlank())
        // After the rejection neither the new pin nor the one left by stagePin survives, and no
        // pending action is left queued.
        assertNull(db.conversationDao().conversation(1)?.pinOverrideSort)
        assertTrue(db.conversationDao().pendingActions().isEmpty())
    }

    @Test
    fun legacyRefreshKeepsTheServersOtherReadIndex() = runBlocking {
        seedChat(1)
        // The legacy path fetches through client.api and writes through conversationDao.
        val repository = OfflineFirstConversationRepository(
            db.conversationDao(), db.conversationSyncDao(), client.api, tokens, serverClock, actions,
        )
        // The server reports other_read_idx 2 for chat 1, and that value must replace the one
        // written by seeding.
        reply("""{"server_time":1700000000,"list":[${chat(1, otherRead = 2)}]}""")

        assertEquals(RefreshResult.Updated(1), repository.refresh())
        assertEquals(2L, db.conversationDao().conversation(1)?.otherReadIdx)
    }

    @Test
    fun legacyRefreshArchivesAChatTheServerHides() = runBlocking {
        val repository = OfflineFirstConversationRepository(
            db.conversationDao(), db.conversationSyncDao(), client.api, tokens, serverClock, actions,
        )
        // Chat 1 has hide_chat_msg_idx 0 and stays unarchived with kind NONE. Chat 2 has 3 and
        // must come out archived with kind REMOTE.
        reply("""{"server_time":1700000000,"list":[${chat(1)},${chat(2, hide = 3)}]}""")

        assertEquals(RefreshResult.Updated(2), repository.refresh())
        assertEquals(false to "NONE", db.conversationDao().conversation(1)!!.let { it.archived to it.archiveKind })
        assertEquals(true to "REMOTE", db.conversationDao().conversation(2)!!.let { it.archived to it.archiveKind })
    }

    private companion object {
        /**
         * The conversation id used by the history messages and the gap queries.
         */
        const val CHAT = 7L
    }
}
