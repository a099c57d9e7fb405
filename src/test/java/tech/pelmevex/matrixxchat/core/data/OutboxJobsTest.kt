/*
 * Drives the offline-first message repository and the outbox send and reconciliation coordinators
 * against a Room database and a MockWebServer. A hand-moved clock, now, lets tests cross lease
 * expiry and the undo window. Each test seeds chat 7, enqueues commands, runs one coordinator pass
 * and then inspects outbox rows and stored messages. Stub gates report everything enabled and the
 * network online, so only the server's answers and the clock decide the outcomes.
 */
package tech.pelmevex.matrixxchat.core.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.pelmevex.matrixxchat.core.common.sha256
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceEd25519Signer
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceKeyMaterial
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceSigningTimestampSource
import tech.pelmevex.matrixxchat.core.database.DatabaseFactory
import tech.pelmevex.matrixxchat.core.database.entity.ConversationEntity
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft
import tech.pelmevex.matrixxchat.core.model.ComposerRecordingState
import tech.pelmevex.matrixxchat.core.model.ConnectionState
import tech.pelmevex.matrixxchat.core.model.NetworkState
import tech.pelmevex.matrixxchat.core.model.OutboxFailureClass
import tech.pelmevex.matrixxchat.core.model.VoiceMediaPreparationFailure
import tech.pelmevex.matrixxchat.core.network.InMemoryAccessTokenStore
import tech.pelmevex.matrixxchat.core.network.MessageMutationStatusRequest
import tech.pelmevex.matrixxchat.core.network.MonotonicClock
import tech.pelmevex.matrixxchat.core.network.NetworkClientFactory
import tech.pelmevex.matrixxchat.core.network.NetworkMonitor
import tech.pelmevex.matrixxchat.core.network.ServerClock

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OutboxJobsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The named database is deleted in close, so every test starts from an empty store.
     */
    private val db = DatabaseFactory.create(context, "outbox_jobs")
    private val server = MockWebServer().apply { start() }
    private val tokens = InMemoryAccessTokenStore().apply { update("token-1") }
    /**
     * The key material is freshly generated and round-tripped through the vault encoding. Signing
     * timestamps are fixed at 1_700_000_000_000.
     */
    private val signer = StoredDeviceEd25519Signer.create(
        StoredDeviceKeyMaterial.decode(StoredDeviceKeyMaterial.generate("device-1").encodeForVault()),
        StoredDeviceSigningTimestampSource { 1_700_000_000_000L },
    )
    private val client = NetworkClientFactory.createClient(server.url("/").toString(), "0.1.0-dev-debug", tokens, signer)
    /**
     * Read through the nowMillis lambdas of the repository and of both coordinators. Adding 60_000
     * expires a send lease, and adding 6_000 passes the undo window.
     */
    private var now = 1_700_000_000_000L
    /**
     * The answer the second test's dispatcher gives for status/v1. It is a 404 envelope until that
     * test replaces it with a committed status.
     */
    private var status = envelope(404)
    /**
     * Its stubs fix history sync as enabled, the server clock's elapsed time at 1 and every
     * feedback id at 1.
     */
    private val repository = OfflineFirstMessageRepository(
        messageDao = db.messageDao(),
        messageWriteDao = db.messageWriteDao(),
        historyDao = db.historyDao(),
        historyLoader = OfflineFirstHistoryLoader(
            RoomHistorySyncLocalStore(db.historyDao()), client.api, client.syncVNextApi, tokens,
            runtimeGate = object : ConversationSyncRuntimeGate {
                override suspend fun state() = ConversationSyncCapabilityState.ENABLED
            },
            serverClock = ServerClock(object : MonotonicClock {
                override fun elapsedRealtimeMillis() = 1L
            }),
        ),
        messageUndoDao = db.messageUndoDao(),
        feedbackPresentationIdAllocator = object : MessageFeedbackPresentationIdAllocator {
            override suspend fun nextId() = 1L
        },
        authenticatedSenderId = UID,
        voiceMediaProducer = object : LocalVoiceMediaProducer {
            override suspend fun prepare(request: LocalVoiceMediaProducerRequest) = LocalVoiceMediaProducerResult.Failed(
                VoiceMediaPreparationFailure("media_encoder_busy", OutboxFailureClass.RETRYABLE_NOT_COMMITTED),
            )
        },
        nowMillis = { now },
    )
    /**
     * The runtime gate is enabled and the network is online and validated, so runOnce dispatches
     * every queued send.
     */
    private val sendCoordinator = OutboxSendCoordinator(
        store = RoomOutboxSendStore(db.outboxDao(), db.messageWriteDao()),
        remote = ImMessageSendRemote(MessageSendEndpoint { client.messageMutationApi.messageSend(it) }, UID),
        runtimeGate = object : OutboxSendRuntimeGate {
            override suspend fun state() = OutboxSendRuntimeState.ENABLED
        },
        dispatchGate = NetworkOutboxSendDispatchGate(object : NetworkMonitor {
            override val state = flowOf(NetworkState(ConnectionState.ONLINE, validated = true))
        }),
        nowMillis = { now },
    )

    @After
    fun close() {
        client.close()
        server.close()
        db.close()
        DatabaseFactory.deleteAccountDatabase(context, "outbox_jobs")
    }

    /**
     * Ids derive from n. Example: command(1) gives op-1, cmid-1, local-1 and the text hello 1.
     * Enqueueing the same n twice is a replay.
     */
    private fun command(n: Int) = DurableTextOutboxCommand(
        chatId = CHAT, text = "hello $n", threadScope = "", operationId = "op-$n", cmid = "cmid-$n",
        messageLocalId = "local-$n", createdAtMillis = now + n,
    )

    /**
     * The JSON code goes in the body with the default HTTP status. envelope(0, data) is success,
     * and envelope(409) carries code 409 with null data.
     */
    private fun envelope(code: Int, data: String = "null") =
        MockResponse.Builder().body("""{"code":$code,"msg":"","data":$data}""").build()

    /**
     * Chat 7 must exist before text can be enqueued into it.
     */
    private suspend fun seedChat() = db.conversationDao().upsert(listOf(ConversationEntity(
        CHAT, "Chat", "", 1L, now, "", "STANDARD", null, null, null, "IDLE", null, 0L, null, null, null,
        0L, 0L, 0L, 0, 0, 0, false, false, false, "NONE", null, false, null, null, null, null,
    )))

    @Test
    fun textIsStoredOnceAndTheSendIsAcknowledged() = runBlocking {
        seedChat()
        val first = repository.enqueueText(command(1))
        // The replay inserts nothing and returns the first message's localId, so exactly one
        // operation is pending.
        val replay = repository.enqueueText(command(1))
        assertTrue(first.inserted)
        assertFalse(replay.inserted)
        assertEquals(first.message.localId, replay.message.localId)
        assertEquals(1, db.outboxDao().pendingCount())

        // The receipt's chat_idx 11 is what the stored message must show once it is DELIVERED.
        server.enqueue(envelope(0, """{"chat_idx":11,"msg_idx":11,"message_id":900,"id":900,"thread_id":0,"time":1700000000000000}"""))
        val summary = sendCoordinator.runOnce()
        assertEquals(1, summary.delivered)
        assertEquals("im/message/send", server.takeRequest().url.encodedPath.removePrefix("/"))
        val stored = db.messageWriteDao().messageByLocalId("local-1")!!
        assertEquals(11L, stored.chatIdx)
        assertEquals("DELIVERED", stored.deliveryState)
        assertEquals(0, db.outboxDao().pendingCount())
    }

    @Test
    fun rejectionsFailTheSendAndADroppedConnectionIsReconciled() = runBlocking {
        seedChat()
        (1..3).forEach { repository.enqueueText(command(it)) }
        // Routed by content, so a client retry after the dropped connection meets the same answer.
        server.dispatcher = object : Dispatcher() {
            // The status path is matched first. Otherwise: hello 1 gets HTTP 403, hello 2 gets
            // envelope code 409, and hello 3's socket closes at request start, so the client
            // cannot tell whether the server received it.
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.url.encodedPath.endsWith("status/v1") -> status
                "hello 1" in request.body!!.utf8() -> MockResponse.Builder().code(403).body("{}").build()
                "hello 2" in request.body!!.utf8() -> envelope(409)
                else -> MockResponse.Builder().onRequestStart(SocketEffect.CloseSocket()).build()
            }
        }

        // One pass gives two definite rejections and one ambiguous send.
        val summary = sendCoordinator.runOnce()

        assertEquals(2, summary.rejected)
        assertEquals(1, summary.ambiguous)
        // The unknown send keeps its lease; reconciliation takes it over once the lease expires.
        assertEquals(listOf("FAILED", "FAILED", "SENDING"), (1..3).map { db.outboxDao().operation("op-$it")!!.state })
        // A 409 envelope code is stored as send_envelope_409. The dropped socket is stored as
        // send_transport_result_unknown.
        assertEquals("send_envelope_409", db.outboxDao().operation("op-2")!!.lastErrorCode)
        assertEquals("send_transport_result_unknown", db.outboxDao().operation("op-3")!!.lastErrorCode)

        // 60 seconds is enough for op-3's lease to expire, as recoveredExpiredSends below
        // confirms.
        now += 60_000L
        // Carries cmid-3, chat 7 and the SHA-256 of hello 3, all matching op-3, and a receipt with
        // chat_idx 12.
        status = envelope(0, """{"contract_version":"message-mutation-status-v1","state":"committed","chat_id":$CHAT,
            "cmid":"cmid-3","payload_digest":"${"hello 3".sha256()}","request_id":"req-1","receipt":{"chat_idx":12,"msg_idx":12,
            "message_id":901,"id":901,"thread_id":0,"time":1700000000000000}}""")
        val reconciliation = OutboxReconciliationCoordinator(
            RoomOutboxReconciliationStore(db.outboxDao(), db.messageWriteDao()),
            ImMessageMutationStatusRemote(object : MessageMutationStatusEndpoint {
                override suspend fun query(request: MessageMutationStatusRequest) = client.messageMutationApi.messageStatusV1(request)
            }),
            object : OutboxReconciliationRuntimeGate {
                override suspend fun state() = OutboxStatusCapabilityState.ENABLED
            },
            nowMillis = { now },
        ).runOnce()
        // Reconciliation takes over the expired op-3 and applies the committed receipt, so the
        // operation is DELIVERED and the message gets chatIdx 12.
        assertEquals(1, reconciliation.recoveredExpiredSends)
        assertEquals(1, reconciliation.committed)
        assertEquals("DELIVERED", db.outboxDao().operation("op-3")!!.state)
        assertEquals(12L, db.messageWriteDao().messageByLocalId("local-3")!!.chatIdx)
    }

    @Test
    fun undoRestoresWithinTheWindowAndRefusesAfterIt() = runBlocking {
        seedChat()
        repository.enqueueText(command(1))
        val cancelled = repository.cancelLocalMessageSend(CHAT, "local-1") as CancelLocalMessageSendResult.Cancelled
        assertEquals(0, db.outboxDao().pendingCount())
        // Within the window the cancelled operation returns to QUEUED.
        val undone = repository.undoLocalMessageSend(cancelled.action.actionId)
        assertTrue(undone is UndoLocalMessageSendResult.Undone)
        assertEquals("QUEUED", db.outboxDao().operation("op-1")!!.state)

        repository.enqueueText(command(2))
        val late = repository.cancelLocalMessageSend(CHAT, "local-2") as CancelLocalMessageSendResult.Cancelled
        // 6 seconds after the cancel, undo is refused and op-2 stays CANCELLED.
        now += 6_000L
        assertEquals(UndoLocalMessageSendResult.ExpiredOrMissing, repository.undoLocalMessageSend(late.action.actionId))
        assertEquals("CANCELLED", db.outboxDao().operation("op-2")!!.state)
    }

    @Test
    fun voicePreparationPersistsALocalOnlyFailure() = runBlocking {
        seedChat()
        val draft = ComposerRecordingDraft(ComposerRecordingState.PAUSED, "draft-1", 1_500L)
        // The producer's code is stored on a LOCAL_ONLY operation, and the result reports
        // retryAvailable.
        val result = repository.prepareVoiceMessage(CHAT, draft) as VoiceMessagePreparationResult.PersistedFailure
        assertTrue(result.retryAvailable)
        val operation = db.messageWriteDao().outboxByOperationId(result.operationId)!!
        assertEquals("LOCAL_ONLY", operation.routeKind)
        assertEquals("media_encoder_busy", operation.lastErrorCode)
    }

    private companion object {
        /**
         * Used for the seeded chat and every command. UID is the authenticated sender for both the
         * repository and the send remote.
         */
        const val CHAT = 7L
        const val UID = 42L
    }
}
