/*
 * Runs as a suspending cleanup over the resources created by an account open, and is called with
 * the failure that aborted that open. Each release is passed to suppressCleanupFailure together
 * with that failure, in a fixed order that ends with the database.
 */
package tech.pelmevex.matrixxchat.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceEd25519Signer
import tech.pelmevex.matrixxchat.core.data.AccountOutboxReconciliationResource
import tech.pelmevex.matrixxchat.core.data.AccountRealtimeResource
import tech.pelmevex.matrixxchat.core.data.LocalVoiceRecorder
import tech.pelmevex.matrixxchat.core.database.MatrixDatabase
import tech.pelmevex.matrixxchat.core.network.InMemoryAccessTokenStore

// Releases the partially opened account resources one after another once opening has failed.
internal class FailedOpenResourcesCleanup(
    private val outboxReconciliationResource: AccountOutboxReconciliationResource,
    private val failure: Throwable,
    private val realtimeResource: AccountRealtimeResource,
    private val voiceRecorder: LocalVoiceRecorder,
    private val tokenStore: InMemoryAccessTokenStore,
    private val accountJob: Job,
    private val networkResource: AutoCloseable,
    private val storedDeviceSigner: StoredDeviceEd25519Signer?,
    private val database: MatrixDatabase,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        suppressCleanupFailure(failure) {
            outboxReconciliationResource.close()
        }
        suppressCleanupFailure(failure) {
            realtimeResource.close()
        }
        suppressCleanupFailure(failure) {
            voiceRecorder.close()
        }
        suppressCleanupFailure(failure) {
            tokenStore.clear()
        }
        suppressCleanupFailure(failure) {
            // cancelAndJoin suspends until the account job has finished, so its coroutines are
            // done before the network resource and database below are closed.
            accountJob.cancelAndJoin()
        }
        suppressCleanupFailure(failure) {
            networkResource.close()
        }
        suppressCleanupFailure(failure) {
            // When no signer was supplied, the safe call skips the close.
            storedDeviceSigner?.close()
        }
        suppressCleanupFailure(failure) {
            // The database is closed last, after every other resource above has been handed to its
            // cleanup block.
            database.close()
        }
    }
}
