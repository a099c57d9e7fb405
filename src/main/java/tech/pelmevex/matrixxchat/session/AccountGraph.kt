/*
 * Bundles one account's database, repositories, network client, token store and background
 * resources behind AccountSessionResource. Token refreshes go into the in-memory token store,
 * activation starts outbox reconciliation and then the realtime resource, and close releases
 * everything once. execute runs caller work, observe relays caller flows, and runOutboxOnce
 * triggers a single outbox pass. The closed flag is the only mutable state, and only close reads
 * it.
 */
package tech.pelmevex.matrixxchat.session

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceEd25519Signer
import tech.pelmevex.matrixxchat.core.data.AccountOutboxReconciliationResource
import tech.pelmevex.matrixxchat.core.data.AccountOutboxRunSummary
import tech.pelmevex.matrixxchat.core.data.AccountRealtimeResource
import tech.pelmevex.matrixxchat.core.data.ConversationRepository
import tech.pelmevex.matrixxchat.core.data.ConversationSyncCoordinator
import tech.pelmevex.matrixxchat.core.data.DurableTextOutbox
import tech.pelmevex.matrixxchat.core.data.LocalVoiceRecorder
import tech.pelmevex.matrixxchat.core.data.MessageRepository
import tech.pelmevex.matrixxchat.core.database.MatrixDatabase
import tech.pelmevex.matrixxchat.core.network.ImNetworkClient
import tech.pelmevex.matrixxchat.core.network.InMemoryAccessTokenStore
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountSessionResource
import tech.pelmevex.matrixxchat.core.session.AccountWorkCanceller
import tech.pelmevex.matrixxchat.core.session.AuthenticatedAccountIdentity
import tech.pelmevex.matrixxchat.core.session.SessionAccessToken

/**
 * Everything one signed-in account owns. AccountGraphFactory builds it and hands over every
 * resource; close releases them in the order the factory's failed-open cleanup uses.
 */
class AccountGraph internal constructor(
    override val accountId: AccountId,
    val authenticatedIdentity: AuthenticatedAccountIdentity?,
    val database: MatrixDatabase,
    val conversationRepository: ConversationRepository,
    val conversationSyncCoordinator: ConversationSyncCoordinator,
    val messageRepository: MessageRepository,
    val voiceRecorder: LocalVoiceRecorder,
    val durableTextOutbox: DurableTextOutbox,
    private val accessTokenStore: InMemoryAccessTokenStore,
    private val networkClient: ImNetworkClient,
    private val storedDeviceSigner: StoredDeviceEd25519Signer?,
    private val outboxReconciliationResource: AccountOutboxReconciliationResource,
    private val realtimeResource: AccountRealtimeResource,
    private val accountWorkCanceller: AccountWorkCanceller,
    private val accountJob: Job,
    private val accountScope: CoroutineScope,
) : AccountSessionResource {
    /**
     * Set by the first close. compareAndSet makes any repeated or concurrent close return at once
     * instead of releasing resources twice.
     */
    private val closed = AtomicBoolean(false)

    override suspend fun updateAccessToken(accessToken: SessionAccessToken) {
        // The store's update is passed to the token's use as a (String) -> Unit callback, so the
        // raw token string goes straight into the store.
        accessToken.use(accessTokenStore.updater())
    }

    override suspend fun onActivated() {
        // Reconciliation starts before realtime. If its start throws, the realtime resource is
        // never started.
        outboxReconciliationResource.start()
        realtimeResource.start()
    }

    /**
     * Runs block in the calling coroutine and returns its result. accountScope is only the
     * receiver of runOperation.
     */
    suspend fun <T> execute(block: suspend () -> T): T = accountScope.runOperation(block)

    /**
     * Each collection calls factory again and forwards that fresh flow through relay.
     */
    fun <T> observe(factory: () -> Flow<T>): Flow<T> = channelFlow { relay(factory) }

    suspend fun runOutboxOnce(): AccountOutboxRunSummary = outboxReconciliationResource.runOnce()

    /** Only the first call releases; every step runs, and the first failure is thrown at the end. */
    override suspend fun close() {
        if (!closed.compareAndSet(false, true)) return
        var failure: Throwable? = null
        suspend fun step(block: suspend () -> Unit) {
            try {
                block()
            } catch (error: Throwable) {
                // addSuppressed returns Unit, so the run branch executes only while failure is
                // still null. Example: if realtimeResource.close and database.close both throw,
                // the realtime error is thrown and the database error is suppressed on it.
                failure?.addSuppressed(error) ?: run { failure = error }
            }
        }
        step { outboxReconciliationResource.close() }
        step { accountWorkCanceller.cancelAndAwait(accountId) }
        step { realtimeResource.close() }
        step { voiceRecorder.close() }
        step { accessTokenStore.clear() }
        // cancelAndJoin waits until the account job's coroutines have finished, before the network
        // client and database are closed.
        step { accountJob.cancelAndJoin() }
        step { networkClient.close() }
        step { storedDeviceSigner?.close() }
        // The database closes last, after every other step has run or failed.
        step { database.close() }
        failure?.let { throw it }
    }
}

private fun InMemoryAccessTokenStore.updater(): (String) -> Unit =
    ::update

private suspend inline fun <R> CoroutineScope.runOperation(
    crossinline block: suspend () -> R,
): R = block()

// Forwards the factory's flow into this channel and closes the channel when collection ends.
private suspend inline fun <T> ProducerScope<T>.relay(
    crossinline factory: () -> Flow<T>,
) {
    try {
        factory().collect { value ->
            send(value)
        }
        // When the source flow completes normally, the channel closes without an error.
        channel.close()
    } catch (error: CancellationException) {
        // Cancellation of either the collector or the source ends the flow without an error.
        channel.close()
    } catch (error: Throwable) {
        // Any other failure closes the channel with that error, and the collector of observe then
        // receives it.
        channel.close(error)
    }
}
