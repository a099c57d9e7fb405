/*
 * Exposes device enrollment for an account as a singleton that delegates to a single
 * DeviceEnrollmentCoordinator. That coordinator is wired to the account secret vault, a
 * Retrofit-based remote factory, the session manager for runtime reloads and a fixed client label.
 * Callers pass the account id and session token on every call, and the controller holds nothing
 * besides the coordinator.
 */
package tech.pelmevex.matrixxchat.session

import javax.inject.Inject
import javax.inject.Singleton

import tech.pelmevex.matrixxchat.core.auth.DeviceEnrollmentContractException
import tech.pelmevex.matrixxchat.core.auth.DeviceEnrollmentCoordinator
import tech.pelmevex.matrixxchat.core.auth.DeviceEnrollmentMetadata
import tech.pelmevex.matrixxchat.core.auth.DeviceEnrollmentRemoteFactory
import tech.pelmevex.matrixxchat.core.auth.DeviceEnrollmentResult
import tech.pelmevex.matrixxchat.core.auth.DeviceEnrollmentRuntimeReloader
import tech.pelmevex.matrixxchat.core.auth.DeviceRecoveryProof
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountSecretVault
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager
import tech.pelmevex.matrixxchat.core.session.SessionAccessToken

@Singleton
class AccountDeviceEnrollmentController @Inject constructor(
    secretVault: AccountSecretVault,
    sessionManager: AccountSessionManager<AccountGraph>,
) {
    private val coordinator = DeviceEnrollmentCoordinator(
        secretVault = secretVault,
        remoteFactory = RetrofitDeviceEnrollmentRemoteFactory,
        runtimeReloader = object : DeviceEnrollmentRuntimeReloader {
            override suspend fun reload(accountId: AccountId, accessToken: SessionAccessToken) {
                sessionManager.reload(accountId, accessToken)
            }
        },
        metadata = DeviceEnrollmentMetadata("Matrix X Chat Android"),
    )

    @Throws(DeviceEnrollmentContractException::class)
    suspend fun ensureRegistered(accountId: AccountId, accessToken: SessionAccessToken): DeviceEnrollmentResult =
        coordinator.ensureRegistered(accountId, accessToken)

    /**
     * Unlike ensureRegistered, this needs a recovery proof, and its return type is narrowed to the
     * Ready result.
     */
    @Throws(DeviceEnrollmentContractException::class)
    suspend fun reverify(
        accountId: AccountId,
        accessToken: SessionAccessToken,
        recoveryProof: DeviceRecoveryProof,
    ): DeviceEnrollmentResult.Ready =
        coordinator.reverify(accountId, accessToken, recoveryProof)
}
