/*
 * Coordinates pin, mute and delete actions on conversations. Each request is staged in the local
 * store, marked as sending and sent to the remote, then completed if accepted or rolled back if
 * rejected or failed. One mutex serializes every call, including resumePending, which replays
 * actions the store still holds as pending. Nothing is staged or resumed without a non-blank
 * access token.
 */
package tech.pelmevex.matrixxchat.core.data

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.pelmevex.matrixxchat.core.network.AccessTokenProvider

class ConversationActionCoordinator(
    private val store: ConversationActionStore,
    private val remote: ConversationActionRemote,
    private val accessTokenProvider: AccessTokenProvider,
    private val operationIdFactory: ConversationOperationIdFactory =
        ConversationOperationIdFactory { UUID.randomUUID().toString() },
    private val clock: ConversationActionClock = SystemConversationActionClock,
) {
    // Shared by every public entry point, so the staging and remote execution of one action never
    // interleave with another.
    private val mutex = Mutex()

    suspend fun setPinned(chatId: Long, pinned: Boolean): ConversationActionResult =
        mutex.withLock {
            stageAndExecute { operationId, now ->
                store.stagePinned(chatId, pinned, operationId, now)
            }
        }

    suspend fun setMuted(chatId: Long, muted: Boolean): ConversationActionResult =
        mutex.withLock {
            stageAndExecute { operationId, now ->
                store.stageMuted(chatId, muted, operationId, now)
            }
        }

    suspend fun delete(chatId: Long): ConversationActionResult =
        mutex.withLock {
            stageAndExecute { operationId, now ->
                store.stageDelete(chatId, operationId = operationId, now = now)
            }
        }

    suspend fun resumePending() {
        mutex.withLock {
            val token = accessTokenProvider.accessToken()
            // Without a token, pending actions stay in the store untouched until a later resume.
            if (token.isNullOrBlank()) return@withLock
            store.pendingActions().forEach { action -> execute(action) }
        }
    }

    private suspend fun stageAndExecute(
        stage: suspend (operationId: String, now: Long) -> PendingConversationAction?,
    ): ConversationActionResult {
        if (accessTokenProvider.accessToken().isNullOrBlank()) {
            return ConversationActionResult.SkippedUnauthenticated
        }
        // A null from the stage lambda means the store found no such conversation. The token check
        // runs first, so unauthenticated calls stage nothing.
        val action = stage(operationIdFactory.create(), clock.now())
            ?: return ConversationActionResult.MissingConversation
        return execute(action)
    }

    private suspend fun execute(action: PendingConversationAction): ConversationActionResult {
        // The store reports false when the conversation no longer exists locally.
        if (!store.markSending(action, clock.now())) {
            return ConversationActionResult.MissingConversation
        }
        return try {
            when (val remoteResult = remote.execute(action)) {
                ConversationActionRemoteResult.Accepted -> {
                    store.complete(action)
                    ConversationActionResult.Applied
                }

                is ConversationActionRemoteResult.Rejected -> {
                    store.rollback(action)
                    ConversationActionResult.Rejected(remoteResult.code, remoteResult.message)
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrown before the RuntimeException handler, which would otherwise catch it as
            // well. Cancellation therefore propagates instead of rolling back and reporting a
            // transport failure.
            throw cancellation
        } catch (error: IOException) {
            store.rollback(action)
            ConversationActionResult.TransportFailure
        } catch (error: RuntimeException) {
            store.rollback(action)
            ConversationActionResult.TransportFailure
        }
    }
}
