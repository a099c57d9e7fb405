/*
 * Runs one account's realtime connection loop as a coroutine in the account scope and reconnects
 * either from the cursor a connection exit hands back or from the persisted confirmed cursor.
 * start, stop and close are serialized by lifecycleMutex, while connectionMutex guards only the
 * active connection, so teardown can close a live socket while the runner is still waiting on it.
 * The maintenance is started before the runner is launched and is stopped or closed only after the
 * runner has been joined. stop leaves the lifecycle restartable, but close is final.
 */
package tech.pelmevex.matrixxchat.core.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class AccountRealtimeLifecycle(
    private val accountScope: CoroutineScope,
    private val runtimeGate: RealtimeRuntimeGate,
    private val cursorSource: RealtimeConfirmedCursorSource,
    private val recoveryPump: RealtimeRecoveryPump,
    private val connectionFactory: RealtimeConnectionFactory,
    private val maintenance: AccountRealtimeMaintenance =
        DisabledAccountRealtimeMaintenance,
    private val policy: RealtimeLifecyclePolicy = RealtimeLifecyclePolicy(),
    private val delayMillis: suspend (Long) -> Unit = CoroutineDelay(),
) : AccountRealtimeResource {

    /**
     * started is true from a successful start until the runner ends or is stopped; closed only
     * ever goes from false to true.
     */
    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val lifecycleMutex = Mutex()
    private val connectionMutex = Mutex()

    private var runner: Job? = null
    private var activeConnection: RealtimeConnection? = null

    override suspend fun start() {
        lifecycleMutex.withLock {
            check(!closed.get()) { "Realtime account lifecycle is closed" }
            // A start while already running returns without launching a second runner.
            if (!started.compareAndSet(false, true)) return

            try {
                maintenance.start()
            } catch (error: Throwable) {
                // Reset so that a later start can retry after maintenance fails to start.
                started.set(false)
                throw error
            }

            runner = accountScope.launch {
                try {
                    runLoop()
                } finally {
                    // When the loop ends by itself, for example on a disabled gate or a Stop exit,
                    // this lets start launch it again; after close, stopConnectionLoop clears the
                    // flag instead.
                    if (!closed.get()) started.set(false)
                }
            }
        }
    }

    override suspend fun stop() {
        if (closed.get()) return
        withContext(NonCancellable) {
            lifecycleMutex.withLock {
                // Rechecked under the lock because close may have won between the unlocked check
                // and here.
                if (closed.get()) return@withLock
                try {
                    stopConnectionLoop()
                } finally {
                    maintenance.stop()
                }
            }
        }
    }

    override suspend fun close() {
        // Only the first close proceeds, and setting closed before taking the lock makes runLoop
        // and publish refuse new connections at once.
        if (!closed.compareAndSet(false, true)) return
        withContext(NonCancellable) {
            lifecycleMutex.withLock {
                try {
                    stopConnectionLoop()
                } finally {
                    maintenance.close()
                }
            }
        }
    }

    private suspend fun stopConnectionLoop() {
        // Taking the connection out of the slot means the runner's releaseAndClose sees it gone
        // and does not close it a second time.
        val connection = connectionMutex.withLock {
            activeConnection.also { activeConnection = null }
        }
        // A failed close is rethrown only after the runner has been stopped.
        var closeFailure: Throwable? = null
        try {
            connection?.close()
        } catch (error: Throwable) {
            closeFailure = error
        }

        val currentRunner = runner
        runner = null
        // No runner means start never launched one or an earlier stop already joined it.
        if (currentRunner == null) {
            started.set(false)
            closeFailure?.let { failure -> throw failure }
            return
        }
        currentRunner.cancel()
        currentRunner.join()
        started.set(false)
        closeFailure?.let { failure -> throw failure }
    }

    private suspend fun runLoop() {
        var consecutiveFailures = 0
        // An invalid persisted cursor here is outside the try, so it ends the runner.
        var nextSinceEventId: Long? = cursorSource.confirmedCursor().validatedCursor()
        while (currentCoroutineContext().isActive && !closed.get()) {
            try {
                if (!runtimeGate.enabled()) return
                recoveryPump.drain()

                val connection = connectionFactory.open(nextSinceEventId)
                // A connection opened while close was running is closed here rather than kept.
                if (!publish(connection)) {
                    connection.close()
                    return
                }

                val exit = try {
                    connection.awaitExit()
                } catch (error: Throwable) {
                    // Released before rethrowing so the slot is empty and the next publish check
                    // passes.
                    releaseAndClose(connection)
                    throw error
                }
                releaseAndClose(connection)
                if (closed.get()) return

                when (exit) {
                    is RealtimeConnectionExit.Reconnect -> {
                        nextSinceEventId = exit.sinceEventId
                        consecutiveFailures = 0
                    }
                    RealtimeConnectionExit.RetryFromConfirmedCursor -> {
                        nextSinceEventId = cursorSource.confirmedCursor().validatedCursor()
                        consecutiveFailures++
                        delayMillis(policy.reconnectDelayMillis(consecutiveFailures))
                    }
                    RealtimeConnectionExit.Stop -> return
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (closed.get()) return
                nextSinceEventId = cursorSource.confirmedCursor().validatedCursor()
                consecutiveFailures++
                delayMillis(policy.reconnectDelayMillis(consecutiveFailures))
            }
        }
    }

    private suspend fun publish(connection: RealtimeConnection): Boolean {
        return connectionMutex.withLock {
            // Checked under the lock stopConnectionLoop takes, so either publish sees closed or
            // close finds and closes this connection.
            if (closed.get()) return@withLock false
            check(activeConnection == null) {
                "Realtime account lifecycle opened overlapping sockets"
            }
            activeConnection = connection
            true
        }
    }

    private suspend fun releaseAndClose(connection: RealtimeConnection) {
        val ownsConnection = connectionMutex.withLock {
            // Compared by identity: if stop already took this connection, stop owns its close.
            if (activeConnection !== connection) return@withLock false
            activeConnection = null
            true
        }
        if (!ownsConnection) return
        connection.close()
    }

    private fun Long?.validatedCursor(): Long? {
        // Null means no persisted cursor, while 0 or a negative value fails with
        // IllegalStateException.
        check(this == null || this > 0L) {
            "Realtime persisted cursor must be positive when present"
        }
        return this
    }
}
