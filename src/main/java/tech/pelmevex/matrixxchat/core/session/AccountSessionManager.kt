/*
 * Keeps at most one open per-account resource and publishes it, together with a session state,
 * through two state flows. Activate, reload, account removal and sign-out all run under one mutex,
 * so their steps never interleave. The resource is unpublished before it is closed, and a failed
 * transition falls back to SignedOut. New resources come from the factory and are checked against
 * the requested account before they are published and told they are active. Closing runs
 * non-cancellable so teardown finishes.
 */
package tech.pelmevex.matrixxchat.core.session

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AccountSessionManager<R : AccountSessionResource>(
    private val resourceFactory: AccountSessionResourceFactory<R>,
) {
    /**
     * Serialises every transition, so the generation counter and both flows are only written while
     * this lock is held.
     */
    private val transitionMutex = Mutex()
    private val mutableState = MutableStateFlow<AccountSessionState>(AccountSessionState.SignedOut)
    val state: StateFlow<AccountSessionState> = mutableState.asStateFlow()

    private val mutableActiveResource = MutableStateFlow<R?>(null)
    val activeResource: StateFlow<R?> = mutableActiveResource.asStateFlow()

    fun currentResource(): R? = mutableActiveResource.value

    /**
     * Stamped into Active so that two activations of the same account differ. For example,
     * reloading account A moves the state from Active(A, 1) to Active(A, 2).
     */
    private var generation = 0L

    suspend fun activate(
        accountId: AccountId,
        accessToken: SessionAccessToken,
    ): R = transitionMutex.withLock {
        val existing = mutableActiveResource.value
        // The same account is already active, so only the token is refreshed. No Switching state
        // is emitted, and the existing resource is returned.
        if (existing?.accountId == accountId) {
            try {
                existing.updateAccessToken(accessToken)
            } catch (failure: Throwable) {
                // Do not keep publishing a resource that may contain a partial update.
                mutableActiveResource.value = null
                mutableState.value = AccountSessionState.SignedOut
                runCatching { closeResource(existing) }
                throw failure
            }
            return@withLock existing
        }

        // The account is different or none is active. Switching is published and the old resource
        // unpublished before it is closed, so the flow never exposes a resource mid-teardown.
        mutableState.value = AccountSessionState.Switching(
            fromAccountId = existing?.accountId,
            toAccountId = accountId,
        )
        mutableActiveResource.value = null
        existing?.let {
            try {
                closeResource(it)
            } catch (failure: Throwable) {
                // No resource is published at this point, so the state drops to SignedOut instead
                // of staying in Switching.
                mutableState.value = AccountSessionState.SignedOut
                throw failure
            }
        }

        val newResource = try {
            // Skips opening a resource when the caller is already cancelled.
            currentCoroutineContext().ensureActive()
            resourceFactory.open(accountId, accessToken)
        } catch (failure: Throwable) {
            mutableState.value = AccountSessionState.SignedOut
            throw failure
        }
        try {
            // If cancellation arrived while opening, the new resource is closed here, because it
            // was never published and nothing else owns it.
            currentCoroutineContext().ensureActive()
        } catch (cancellation: Throwable) {
            runCatching { closeResource(newResource) }
            mutableState.value = AccountSessionState.SignedOut
            throw cancellation
        }
        // Rejects a factory result for another account, which would otherwise break the
        // same-account shortcut in later calls.
        if (newResource.accountId != accountId) {
            runCatching { closeResource(newResource) }
            mutableState.value = AccountSessionState.SignedOut
            throw IllegalStateException("Account resource factory returned a mismatched account")
        }

        publishAndActivate(accountId, newResource)
    }

    suspend fun reload(
        accountId: AccountId,
        accessToken: SessionAccessToken,
    ): R = transitionMutex.withLock {
        val existing = mutableActiveResource.value
        // Unlike activate, reload always closes and reopens the resource, even for the same
        // account, passing through Switching(A, A).
        if (existing?.accountId != accountId) {
            throw IllegalStateException("Only the active account can be reloaded")
        }

        mutableState.value = AccountSessionState.Switching(accountId, accountId)
        mutableActiveResource.value = null
        try {
            closeResource(existing)
        } catch (failure: Throwable) {
            mutableState.value = AccountSessionState.SignedOut
            throw failure
        }

        val replacement = try {
            currentCoroutineContext().ensureActive()
            resourceFactory.open(accountId, accessToken)
        } catch (failure: Throwable) {
            mutableState.value = AccountSessionState.SignedOut
            throw failure
        }
        try {
            currentCoroutineContext().ensureActive()
        } catch (cancellation: Throwable) {
            runCatching { closeResource(replacement) }
            mutableState.value = AccountSessionState.SignedOut
            throw cancellation
        }
        if (replacement.accountId != accountId) {
            runCatching { closeResource(replacement) }
            mutableState.value = AccountSessionState.SignedOut
            throw IllegalStateException("Account resource factory returned a mismatched account")
        }

        publishAndActivate(accountId, replacement)
    }

    internal suspend fun <T> runExclusiveAccountRemoval(
        accountId: AccountId,
        cleanup: suspend (closeFailure: Exception?) -> T,
    ): T = transitionMutex.withLock {
        // The active resource is dropped only when it belongs to the removed account. Otherwise
        // the session is left alone, and cleanup still runs with a null failure.
        val active = mutableActiveResource.value?.takeIf { it.accountId == accountId }
        if (active != null) {
            mutableActiveResource.value = null
            mutableState.value = AccountSessionState.SignedOut
        }

        // An Exception from close is handed to cleanup rather than thrown, so cleanup still runs
        // under the lock. Throwables that are not Exceptions propagate.
        val closeFailure = active?.let {
            try {
                closeResource(it)
                null
            } catch (failure: Exception) {
                failure
            }
        }
        cleanup(closeFailure)
    }

    /**
     * The state is already SignedOut when close runs, so a close failure here propagates with
     * nothing published.
     */
    suspend fun signOut(): Unit = transitionMutex.withLock {
        val existing = mutableActiveResource.value
        mutableActiveResource.value = null
        mutableState.value = AccountSessionState.SignedOut
        existing?.let { closeResource(it) }
    }

    private suspend fun publishAndActivate(accountId: AccountId, resource: R): R {
        // Bumped before onActivated runs, so a failed activation still uses up a generation
        // number.
        generation += 1
        mutableActiveResource.value = resource
        mutableState.value = AccountSessionState.Active(accountId, generation)
        try {
            // If activation fails, close the resource rather than leaving a
            // half-started active account published.
            resource.onActivated()
        } catch (failure: Throwable) {
            mutableActiveResource.value = null
            mutableState.value = AccountSessionState.SignedOut
            try {
                closeResource(resource)
            } catch (closeFailure: Throwable) {
                // The activation failure stays the primary error, and the close failure is
                // attached to it as suppressed.
                failure.addSuppressed(closeFailure)
            }
            throw failure
        }
        return resource
    }

    // Cleanup must not be interruptible by the caller's cancellation; once a
    // resource is created, its teardown has to complete.
    private suspend fun closeResource(resource: R) {
        withContext(NonCancellable) {
            resource.close()
        }
    }
}
