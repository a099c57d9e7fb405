package tech.pelmevex.matrixxchat.core.session

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Removes an account from the device under the session manager's exclusive removal.
 * Pending work is cancelled and secrets and local data are cleared; every failure,
 * including one from closing the session resources, is collected and rethrown together.
 */
class AccountRemovalCoordinator<R : AccountSessionResource>(
    private val sessionManager: AccountSessionManager<R>,
    private val workCanceller: AccountWorkCanceller,
    private val secretVault: AccountSecretVault,
    private val localDataRemover: AccountLocalDataRemover,
) {
    /**
     * NonCancellable keeps a cancelled caller from stopping removal halfway, which would leave
     * secrets or local data behind.
     */
    suspend fun removeFromDevice(accountId: AccountId) = withContext(NonCancellable) {
        sessionManager.runExclusiveAccountRemoval(accountId) { resourceCloseFailure ->
            val failures = mutableListOf<Throwable>()
            resourceCloseFailure?.let(failures::add)
            // Each step runs even if an earlier one failed, so one failure never skips the
            // remaining cleanup.
            captureFailure(failures) { workCanceller.cancelAndAwait(accountId) }
            captureFailure(failures) { secretVault.clear(accountId) }
            captureFailure(failures) { localDataRemover.remove(accountId) }
            if (failures.isNotEmpty()) {
                // The count includes any resource close failure, and every collected failure is
                // attached as suppressed.
                throw AccountRemovalException(failures.size).apply {
                    failures.forEach(::addSuppressed)
                }
            }
        }
    }

    private suspend fun captureFailure(
        failures: MutableList<Throwable>,
        operation: suspend () -> Unit,
    ) {
        try {
            operation()
        } catch (failure: Exception) {
            failures.add(failure)
        }
    }
}
