/*
 * Exposes per-account secret storage and removal of an account from the device through one
 * application-wide singleton. Secret writes and reads go straight to the vault, while removal is
 * handed to a coordinator that the constructor builds from the session manager, the work
 * canceller, the same vault and a local data remover.
 */
package tech.pelmevex.matrixxchat.session

import javax.inject.Inject
import javax.inject.Singleton

import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountLocalDataRemover
import tech.pelmevex.matrixxchat.core.session.AccountLongLivedSecrets
import tech.pelmevex.matrixxchat.core.session.AccountRemovalCoordinator
import tech.pelmevex.matrixxchat.core.session.AccountSecretVault
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager
import tech.pelmevex.matrixxchat.core.session.AccountWorkCanceller

@Singleton
class AccountSecurityController @Inject constructor(
    sessionManager: AccountSessionManager<AccountGraph>,
    workCanceller: AccountWorkCanceller,
    private val secretVault: AccountSecretVault,
    localDataRemover: AccountLocalDataRemover,
) {
    /**
     * Built once per controller, so every removal call reuses one coordinator, and it holds the
     * same vault instance that the secret read and write methods use.
     */
    private val removalCoordinator = AccountRemovalCoordinator(
        sessionManager = sessionManager,
        workCanceller = workCanceller,
        secretVault = secretVault,
        localDataRemover = localDataRemover,
    )

    suspend fun storeLongLivedSecrets(accountId: AccountId, secrets: AccountLongLivedSecrets) {
        secretVault.write(accountId, secrets)
    }

    suspend fun loadLongLivedSecrets(accountId: AccountId): AccountLongLivedSecrets? =
        secretVault.read(accountId)

    suspend fun removeAccountFromDevice(accountId: AccountId) {
        removalCoordinator.removeFromDevice(accountId)
    }
}
