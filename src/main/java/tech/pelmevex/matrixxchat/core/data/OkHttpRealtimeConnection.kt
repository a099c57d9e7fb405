/*
 * Runs one realtime WebSocket connection, turning socket callbacks into ordered handling and a
 * single exit result. OkHttp listener callbacks record the socket and put small event records in a
 * bounded channel. One worker coroutine takes events in order and passes text frames to the
 * processor, then applies the effect it returns. After the socket opens, a heartbeat sends pings
 * and watches an inbound-traffic counter. Every end path goes through finish, which uses a
 * compare-and-set flag so that only the first exit is kept. Callers wait for that exit with
 * awaitExit.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import tech.pelmevex.matrixxchat.core.network.RealtimeContractViolationException
import tech.pelmevex.matrixxchat.core.network.RealtimeInboundFrame
import tech.pelmevex.matrixxchat.core.network.RealtimeV2Contract
import tech.pelmevex.matrixxchat.core.network.ServerClock

/**
 * One physical v2 realtime socket plus its ordered operational services.
 *
 * Socket callbacks are only translated and copied into a bounded queue, which
 * one serial coroutine handles in order. Acknowledgements and close/failure
 * classification all flow through that same serial queue.
 */
internal class OkHttpRealtimeConnection(
    accountScope: CoroutineScope,
    private val processor: RealtimeV2Processor,
    private val serverClock: ServerClock,
    private val ephemeralSink: RealtimeEphemeralSink,
    internal val policy: RealtimeTransportPolicy,
    private val clientTimeMillis: () -> Long,
) : RealtimeConnection {

    /**
     * The SupervisorJob is a child of the account's Job, so cancelling the account also cancels
     * this connection, while one child failing does not cancel its siblings.
     */
    private val connectionJob = SupervisorJob(parent = accountScope.coroutineContext[Job])
    private val connectionScope = CoroutineScope(accountScope.coroutineContext + connectionJob)
    /**
     * The channel is bounded, so a full queue makes trySend fail in enqueue, and the connection
     * then ends instead of blocking OkHttp's callback thread.
     */
    private val callbackEvents = Channel<CallbackEvent>(capacity = policy.callbackQueueCapacity)
    /**
     * The channel is conflated, so many inbound frames merge into one pending wake-up;
     * inboundGeneration holds the actual progress.
     */
    private val inboundSignals = Channel<Unit>(capacity = Channel.CONFLATED)
    /**
     * This counter goes up once for each inbound text or binary frame. The heartbeat reads it as a
     * baseline before each ping.
     */
    private val inboundGeneration = AtomicLong()
    /**
     * Only the first socket seen is stored here; rememberSocket treats any other instance as an
     * identity change.
     */
    private val socket = AtomicReference<WebSocket?>()
    /**
     * Set only by finish, exactly once; after that, enqueue drops events and the worker loop
     * stops.
     */
    private val terminal = AtomicBoolean(false)
    private val closeRequested = AtomicBoolean(false)
    /**
     * Completed once, with whichever exit finish selects first.
     */
    private val exit = CompletableDeferred<RealtimeConnectionExit>()
    private val heartbeat = AtomicReference<Job?>()

    /**
     * These callbacks run on OkHttp's threads, so they only record the socket and enqueue events;
     * all real handling happens on the worker.
     */
    val listener: WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            rememberSocket(webSocket)
            enqueue(CallbackEvent.Open)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            rememberSocket(webSocket)
            // Traffic is counted before the event is queued, so the heartbeat watchdog sees
            // liveness even when the worker is behind.
            markInboundTraffic()
            enqueue(CallbackEvent.Text(text))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            rememberSocket(webSocket)
            markInboundTraffic()
            // The binary payload is dropped; the worker only needs to know that one arrived, and
            // it then stops the connection.
            enqueue(CallbackEvent.Binary)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            rememberSocket(webSocket)
            // Sends the peer's close code back to finish the close handshake. Any error from this
            // is ignored, because the connection is ending anyway.
            runCatching { webSocket.close(code, null) }
            enqueue(CallbackEvent.Closed(code))
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            rememberSocket(webSocket)
            // Both onClosing and onClosed can enqueue Closed. The first one processed ends the
            // connection, and the worker's terminal check drops the second.
            enqueue(CallbackEvent.Closed(code))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            rememberSocket(webSocket)
            // When a failure has no HTTP response, the code is null, and classifyHandshakeFailure
            // then picks a retry.
            enqueue(CallbackEvent.Failure(httpCode = response?.code))
        }
    }

    /**
     * The loop ends when finish or close closes the channel, or when terminal is set. Every
     * exception path calls finish, which does nothing if an exit was already chosen.
     */
    private val eventWorker = connectionScope.launch {
        var opened = false
        try {
            for (event in callbackEvents) {
                if (terminal.get()) break
                when (event) {
                    CallbackEvent.Open -> {
                        // A failed check throws IllegalStateException, which the catch below turns
                        // into a protocol-error stop.
                        check(!opened) { "Realtime websocket opened more than once" }
                        opened = true
                        startConnectedServices()
                    }

                    is CallbackEvent.Text -> {
                        check(opened) { "Realtime websocket delivered text before opening" }
                        applyProcessorEffect(processor.onTextFrame(event.value))
                    }

                    CallbackEvent.Binary -> finish(
                        RealtimeConnectionExit.Stop,
                        closeCode = CLIENT_UNSUPPORTED_DATA,
                        closeReason = REASON_BINARY_FRAME,
                    )

                    is CallbackEvent.Closed -> finish(classifyClose(event.code))

                    is CallbackEvent.Failure -> finish(classifyHandshakeFailure(event.httpCode))
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that close() cancelling the job is not treated as a
            // local failure.
            throw cancelled
        } catch (_: RealtimeContractViolationException) {
            finish(
                RealtimeConnectionExit.Stop,
                closeCode = CLIENT_PROTOCOL_ERROR,
                closeReason = REASON_PROTOCOL_VIOLATION,
            )
        } catch (_: IllegalArgumentException) {
            finish(
                RealtimeConnectionExit.Stop,
                closeCode = CLIENT_PROTOCOL_ERROR,
                closeReason = REASON_PROTOCOL_VIOLATION,
            )
        } catch (_: IllegalStateException) {
            finish(
                RealtimeConnectionExit.Stop,
                closeCode = CLIENT_PROTOCOL_ERROR,
                closeReason = REASON_PROTOCOL_VIOLATION,
            )
        } catch (_: Exception) {
            // Any other exception counts as a local fault and is not blamed on the server: the
            // socket closes with 1011, and the caller retries from the confirmed cursor.
            finish(
                RealtimeConnectionExit.RetryFromConfirmedCursor,
                closeCode = CLIENT_INTERNAL_ERROR,
                closeReason = REASON_LOCAL_FAILURE,
            )
        }
    }

    /**
     * Remembers [webSocket] as this connection's socket. A socket attached after
     * the connection became terminal or was closed is cancelled.
     */
    fun attach(webSocket: WebSocket) {
        rememberSocket(webSocket)
        if (terminal.get() || closeRequested.get()) {
            runCatching { webSocket.cancel() }
        }
    }

    override suspend fun awaitExit(): RealtimeConnectionExit = exit.await()

    override suspend fun close() {
        // Only the first call does anything. If finish already ran, its earlier exit is kept; for
        // example, after a 503 handshake failure, close() still reports RetryFromConfirmedCursor.
        if (!closeRequested.compareAndSet(false, true)) return
        finish(
            RealtimeConnectionExit.Stop,
            closeCode = CLIENT_NORMAL_CLOSE,
            closeReason = REASON_ACCOUNT_CLOSED,
        )
        // Cancelling right after the graceful close request makes sure the socket is released
        // without waiting for the peer.
        runCatching { socket.get()?.cancel() }
        // Closing both channels ends the worker loop and any receive in awaitInboundAfter before
        // the job is joined.
        callbackEvents.close()
        inboundSignals.close()
        connectionJob.cancelAndJoin()
    }

    private suspend fun applyProcessorEffect(effect: RealtimeProcessorEffect) {
        when (effect) {
            is RealtimeProcessorEffect.SendAck -> {
                // OkHttp's send returns false when the socket is closing, closed or cancelled, or
                // its outgoing buffer is full; a missing socket also counts as a failure here.
                val sent = socket.get()?.send(effect.textFrame) == true
                if (!sent) {
                    finish(
                        RealtimeConnectionExit.RetryFromConfirmedCursor,
                        closeCode = CLIENT_INTERNAL_ERROR,
                        closeReason = REASON_SEND_FAILED,
                    )
                }
            }
            is RealtimeProcessorEffect.Reconnect ->
                finish(
                    RealtimeConnectionExit.Reconnect(effect.sinceEventId),
                    closeCode = CLIENT_NORMAL_CLOSE,
                    closeReason = REASON_REPLAY_PAGE_COMPLETE,
                )
            // The processor needs no transport action for these effects.
            RealtimeProcessorEffect.ReplayCaughtUp,
            RealtimeProcessorEffect.None -> Unit
            is RealtimeProcessorEffect.ServerTimestamp ->
                serverClock.observe(effect.unixMillis)
            is RealtimeProcessorEffect.Ephemeral -> acceptEphemeral(effect.frame)
            // Liveness does not depend on this effect; markInboundTraffic already advanced the
            // counter when the frame arrived.
            RealtimeProcessorEffect.Pong -> Unit
            is RealtimeProcessorEffect.FailClosed -> finish(
                RealtimeConnectionExit.Stop,
                closeCode = CLIENT_POLICY_VIOLATION,
                closeReason = REASON_SERVER_REJECTED_ACK,
            )
        }
    }

    /**
     * Cancellation is still rethrown so that shutting down the connection stops a sink that is
     * suspended.
     */
    private suspend fun acceptEphemeral(frame: RealtimeInboundFrame.Ephemeral) {
        try {
            ephemeralSink.accept(frame)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Best-effort: a sink failure does not end the connection.
        }
    }

    /**
     * This runs on the worker once per Open. It sends a server-time request stamped with the
     * client clock, and the heartbeat starts only if that send succeeds.
     */
    private fun startConnectedServices() {
        val serverTimeRequest = RealtimeV2Contract.serverTimeTextFrame(clientTimeMillis())
        val sent = socket.get()?.send(serverTimeRequest) == true
        if (!sent) {
            finish(
                RealtimeConnectionExit.RetryFromConfirmedCursor,
                closeCode = CLIENT_INTERNAL_ERROR,
                closeReason = REASON_SERVER_TIME_SEND_FAILED,
            )
            return
        }
        startHeartbeat()
    }

    private fun startHeartbeat() {
        check(heartbeat.get() == null) { "Realtime heartbeat started more than once" }
        // Each tick waits one interval, records a baseline, and then sends the ping. For example,
        // if the generation is 7 before the ping, the watchdog waits for a frame that brings it to
        // 8 or more.
        val job = connectionScope.launch {
            var watchdog: Job? = null
            try {
                while (isActive && !terminal.get()) {
                    delay(policy.heartbeatIntervalMillis)
                    if (terminal.get()) return@launch
                    // A finished watchdog is cleared so the next ping can start a new one; a
                    // watchdog still running keeps its older baseline.
                    if (watchdog?.isCompleted == true) watchdog = null
                    val baseline = inboundGeneration.get()
                    val pingSent = socket.get()?.send(APPLICATION_PING) == true
                    if (!pingSent) {
                        finish(
                            RealtimeConnectionExit.RetryFromConfirmedCursor,
                            closeCode = CLIENT_INTERNAL_ERROR,
                            closeReason = REASON_HEARTBEAT_SEND_FAILED,
                        )
                        return@launch
                    }
                    if (watchdog == null) {
                        // At most one watchdog runs at a time; it watches for inbound
                        // traffic after the generation counted before this ping.
                        watchdog = launch(
                            block = OkHttpRealtimeConnectionStartHeartbeatJobClosure1x1(
                                this@OkHttpRealtimeConnection,
                                baseline,
                            ),
                        )
                    }
                    if (!isActive || terminal.get()) return@launch
                }
            } finally {
                watchdog?.cancel()
            }
        }
        // The job is recorded after launch. If finish ran before this point, it found no job to
        // cancel, and the loop's terminal checks stop the heartbeat instead.
        check(heartbeat.compareAndSet(null, job)) {
            "Realtime heartbeat raced with another open callback"
        }
    }

    /**
     * Suspends the caller until an inbound socket frame advances the generation
     * counted before a heartbeat ping was sent. Text and binary callbacks call
     * [markInboundTraffic]. The counter is monotonic and edge-triggered:
     * payload contents never become heartbeat state.
     *
     * Terminal cleanup cancels the heartbeat and with it this watchdog.
     */
    internal suspend fun awaitInboundAfter(baseline: Long) {
        // The loop checks the counter again after each wake-up, because a conflated signal may
        // come from a frame counted at or before the baseline.
        while (inboundGeneration.get() <= baseline) {
            inboundSignals.receive()
        }
    }

    private fun markInboundTraffic() {
        // The counter is incremented before the signal is sent, so a waiter that wakes up always
        // sees the new value.
        inboundGeneration.incrementAndGet()
        inboundSignals.trySend(Unit)
    }

    private fun enqueue(event: CallbackEvent) {
        // Events that arrive after the connection ended are dropped silently.
        if (terminal.get()) return
        if (!callbackEvents.trySend(event).isSuccess) {
            finish(
                RealtimeConnectionExit.RetryFromConfirmedCursor,
                closeCode = CLIENT_INTERNAL_ERROR,
                closeReason = REASON_CALLBACK_OVERFLOW,
            )
        }
    }

    private fun rememberSocket(candidate: WebSocket) {
        val current = socket.get()
        if (current === candidate) return
        // The first socket is stored atomically. If the connection is already ending, that socket
        // is cancelled at once.
        if (current == null && socket.compareAndSet(null, candidate)) {
            if (terminal.get() || closeRequested.get()) {
                runCatching { candidate.cancel() }
            }
            return
        }
        // Checking again covers a race in which another thread stored this same candidate between
        // the read and the compare-and-set. Any different socket is cancelled, and the connection
        // stops.
        if (socket.get() !== candidate) {
            runCatching { candidate.cancel() }
            finish(
                RealtimeConnectionExit.Stop,
                closeCode = CLIENT_PROTOCOL_ERROR,
                closeReason = REASON_SOCKET_IDENTITY_CHANGED,
            )
        }
    }

    internal fun finish(
        selectedExit: RealtimeConnectionExit,
        closeCode: Int? = null,
        closeReason: String? = null,
    ) {
        // The first caller wins. Later calls, from any thread, return without changing the exit or
        // the socket.
        if (!terminal.compareAndSet(false, true)) return
        exit.complete(selectedExit)
        heartbeat.get()?.cancel()
        callbackEvents.close()
        // Callers reacting to a close or failure from the peer pass no code, because the socket is
        // already shutting down.
        if (closeCode != null) {
            runCatching { socket.get()?.close(closeCode, closeReason) }
        }
    }

    /**
     * Close codes that report bad data or a rule break end the connection for good; any other
     * code, such as 1000 or 1001, leads to a retry.
     */
    private fun classifyClose(code: Int): RealtimeConnectionExit = when (code) {
        CLIENT_PROTOCOL_ERROR,
        CLIENT_UNSUPPORTED_DATA,
        CLIENT_INVALID_PAYLOAD,
        CLIENT_POLICY_VIOLATION,
        CLIENT_MESSAGE_TOO_BIG -> RealtimeConnectionExit.Stop
        else -> RealtimeConnectionExit.RetryFromConfirmedCursor
    }

    /**
     * Timeouts, "too early", rate limiting, 5xx errors and failures without a response are
     * retried. Other status codes, such as 401, stop the connection.
     */
    private fun classifyHandshakeFailure(httpCode: Int?): RealtimeConnectionExit =
        if (
            httpCode == null ||
            httpCode == 408 ||
            httpCode == 425 ||
            httpCode == 429 ||
            httpCode in 500..599
        ) {
            RealtimeConnectionExit.RetryFromConfirmedCursor
        } else {
            RealtimeConnectionExit.Stop
        }

    /**
     * These are plain records of callback data, so the worker never reads OkHttp objects; Binary
     * carries no payload.
     */
    private sealed interface CallbackEvent {
        data object Open : CallbackEvent
        data class Text(val value: String) : CallbackEvent
        data object Binary : CallbackEvent
        data class Closed(val code: Int) : CallbackEvent
        data class Failure(val httpCode: Int?) : CallbackEvent
    }

    /**
     * The close codes are standard WebSocket close status values. The ping is an application text
     * frame, not a WebSocket control ping.
     */
    private companion object {
        const val APPLICATION_PING = "ping"
        const val CLIENT_GOING_AWAY = 1001
        const val CLIENT_INTERNAL_ERROR = 1011
        const val CLIENT_INVALID_PAYLOAD = 1007
        const val CLIENT_MESSAGE_TOO_BIG = 1009
        const val CLIENT_NORMAL_CLOSE = 1000
        const val CLIENT_POLICY_VIOLATION = 1008
        const val CLIENT_PROTOCOL_ERROR = 1002
        const val CLIENT_UNSUPPORTED_DATA = 1003
        const val REASON_ACCOUNT_CLOSED = "account-closed"
        const val REASON_CALLBACK_OVERFLOW = "callback-queue-overflow"
        const val REASON_HEARTBEAT_SEND_FAILED = "heartbeat-send-failed"
        const val REASON_LOCAL_FAILURE = "local-processing-failed"
        const val REASON_PONG_TIMEOUT = "pong-timeout"
        const val REASON_SEND_FAILED = "ack-send-failed"
        const val REASON_REPLAY_PAGE_COMPLETE = "replay-page-complete"
        const val REASON_SERVER_REJECTED_ACK = "server-rejected-ack"
        const val REASON_SERVER_TIME_SEND_FAILED = "server-time-send-failed"
        const val REASON_SOCKET_IDENTITY_CHANGED = "socket-identity-changed"
        const val REASON_PROTOCOL_VIOLATION = "protocol-violation"
        const val REASON_BINARY_FRAME = "binary-frame-unsupported"
    }
}
