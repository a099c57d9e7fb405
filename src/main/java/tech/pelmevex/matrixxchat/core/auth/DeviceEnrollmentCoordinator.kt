/*
 * Drives device enrollment for one account. It picks a local key candidate from the secret vault
 * (the pending key, the registered key, or a newly generated key), opens a remote session with it,
 * and confirms the server's account identity. It then reads the key's verification status and
 * either registers it, reverifies it, or reports that recovery is needed. Each pass runs in this
 * order: load the candidate, open the session, validate the identity, stage or trust the key in
 * the vault, read the status, change the server if needed, promote the pending key, then reload
 * the runtime. Key bytes encoded for the vault are zeroed after every vault update, and candidate
 * material is closed when the pass ends.
 */
package tech.pelmevex.matrixxchat.core.auth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import tech.pelmevex.matrixxchat.core.crypto.InvalidStoredDeviceKeyMaterialException
import tech.pelmevex.matrixxchat.core.crypto.StoredDeviceKeyMaterial
import tech.pelmevex.matrixxchat.core.network.AccountInfoData
import tech.pelmevex.matrixxchat.core.network.ApiEnvelope
import tech.pelmevex.matrixxchat.core.network.DeviceRegistrationData
import tech.pelmevex.matrixxchat.core.network.DeviceRegistrationRequest
import tech.pelmevex.matrixxchat.core.network.DeviceReverificationData
import tech.pelmevex.matrixxchat.core.network.DeviceReverificationRequest
import tech.pelmevex.matrixxchat.core.network.DeviceVerifyStatusData
import tech.pelmevex.matrixxchat.core.network.DeviceVerifyStatusRequest
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountLongLivedSecrets
import tech.pelmevex.matrixxchat.core.session.AccountSecretVault
import tech.pelmevex.matrixxchat.core.session.AuthenticatedAccountIdentity
import tech.pelmevex.matrixxchat.core.session.SessionAccessToken

private const val ANDROID_OS_TYPE = 1

private const val MAX_DEVICE_NAME_BYTES = 128

/**
 * Upper bound on the length of a trimmed recovery token, in chars (16384).
 */
private const val MAX_RECOVERY_TOKEN_CHARS = 16 * 1024

// Runs the block, then zeroes the buffer whether or not it succeeded.
private inline fun <T> ByteArray.clearedAfter(block: (ByteArray) -> T): T =
    try {
        block(this)
    } finally {
        fill(0)
    }

/**
 * Trims the value and returns null for null, empty or all-whitespace input, so null and "  " both
 * mean absent. Otherwise the trimmed value is returned, for example " abc " becomes "abc". A
 * trimmed length over 16384 chars makes require throw IllegalArgumentException with the label in
 * the message.
 */
internal fun normalizedOptionalToken(value: String?, label: String): String? {
    val normalized = value?.trim().orEmpty()
    if (normalized.isEmpty()) return null
    require(normalized.length <= MAX_RECOVERY_TOKEN_CHARS) { "$label is too large" }
    return normalized
}

/**
 * The default key factory generates fresh material, passing the device id through when one is
 * given. createCandidate still checks that the id was kept, so a custom factory cannot silently
 * change it.
 */
internal class DeviceEnrollmentCoordinator(
    private val secretVault: AccountSecretVault,
    private val remoteFactory: DeviceEnrollmentRemoteFactory,
    private val runtimeReloader: DeviceEnrollmentRuntimeReloader,
    private val metadata: DeviceEnrollmentMetadata,
    private val keyMaterialFactory: DeviceKeyMaterialFactory = DeviceKeyMaterialFactory { deviceId ->
        if (deviceId == null) StoredDeviceKeyMaterial.generate() else StoredDeviceKeyMaterial.generate(deviceId)
    },
) {
    // Serializes ensureRegistered and reverify on this instance, so two passes never interleave
    // their vault reads and writes through the same coordinator.
    private val transitionMutex = Mutex()

    // Returns Ready when the candidate key is already verified or was just registered. When the
    // server reports the key as unverified, a registered key gets a fresh rotation key staged
    // under the same device id. A pending or generated key is reported as RecoveryRequired without
    // creating new material.
    suspend fun ensureRegistered(
        accountId: AccountId,
        accessToken: SessionAccessToken,
    ): DeviceEnrollmentResult = transitionMutex.withLock {
        // With requirePending false, an existing registered key is checked as it is, instead of
        // being replaced by a rotation key.
        loadCandidate(accountId, requirePending = false).use { candidate ->
            val remote = remoteFactory.open(accessToken, candidate.material)
            remote.use {
                val identity = validateIdentity(accountId, it.accountInfo())
                // This vault write happens before any server change. A generated key is therefore
                // already stored as pending if registration succeeds but the reload fails, and the
                // next pass loads it as PENDING instead of generating another key.
                persistIdentityAndCandidate(accountId, identity.uid, candidate)
                when (readStatus(it, candidate.material.publicKeyHex())) {
                    DeviceVerificationStatus.VERIFIED ->
                        complete(accountId, accessToken, identity, candidate, serverMutationPerformed = false)
                    DeviceVerificationStatus.NEW -> {
                        register(it, candidate.material)
                        complete(accountId, accessToken, identity, candidate, serverMutationPerformed = true)
                    }
                    // An unverified registered key is not touched on the server here. A new key
                    // with the same device id is staged as pending, and a later reverify call
                    // picks it up through loadCandidate.
                    DeviceVerificationStatus.UNVERIFIED -> when (candidate.origin) {
                        CandidateOrigin.REGISTERED -> stageFreshRotationCandidate(
                            accountId = accountId,
                            identity = identity,
                            deviceId = candidate.material.deviceId,
                        )
                        CandidateOrigin.PENDING,
                        CandidateOrigin.GENERATED,
                        -> DeviceEnrollmentResult.RecoveryRequired(
                            identity = identity,
                            deviceId = candidate.material.deviceId,
                        )
                    }
                }
            }
        }
    }

    // Needs a recovery proof and only ever returns Ready or throws. An unverified status sends the
    // proof with the candidate key to reverifyDevice; the NEW and VERIFIED branches behave as in
    // ensureRegistered.
    suspend fun reverify(
        accountId: AccountId,
        accessToken: SessionAccessToken,
        recoveryProof: DeviceRecoveryProof,
    ): DeviceEnrollmentResult.Ready = transitionMutex.withLock {
        // With requirePending true, a vault that has a registered key but no pending one yields a
        // GENERATED key with the registered device id. The REGISTERED origin therefore never
        // reaches this flow.
        loadCandidate(accountId, requirePending = true).use { candidate ->
            val remote = remoteFactory.open(accessToken, candidate.material)
            remote.use {
                val identity = validateIdentity(accountId, it.accountInfo())
                persistIdentityAndCandidate(accountId, identity.uid, candidate)
                when (readStatus(it, candidate.material.publicKeyHex())) {
                    DeviceVerificationStatus.VERIFIED ->
                        complete(accountId, accessToken, identity, candidate, serverMutationPerformed = false)
                    DeviceVerificationStatus.NEW -> {
                        register(it, candidate.material)
                        complete(accountId, accessToken, identity, candidate, serverMutationPerformed = true)
                    }
                    DeviceVerificationStatus.UNVERIFIED -> {
                        reverify(it, candidate.material, recoveryProof)
                        complete(accountId, accessToken, identity, candidate, serverMutationPerformed = true)
                    }
                }
            }
        }
    }

    // For PENDING and GENERATED candidates, promotes the entry that persistIdentityAndCandidate
    // staged, passing the same encoded bytes as the expected pending material. A REGISTERED
    // candidate was already trusted there, so it needs no second write. The runtime reload runs
    // only after this vault step.
    private suspend fun complete(
        accountId: AccountId,
        accessToken: SessionAccessToken,
        identity: AuthenticatedAccountIdentity,
        candidate: Candidate,
        serverMutationPerformed: Boolean,
    ): DeviceEnrollmentResult.Ready {
        if (candidate.origin != CandidateOrigin.REGISTERED) {
            val encoded = candidate.material.encodeForVault()
            try {
                secretVault.update(accountId) { current ->
                    requireSecrets(current).promoteDeviceEnrollment(
                        uid = identity.uid,
                        expectedPendingDeviceKeyMaterial = encoded,
                    )
                }
            } finally {
                // Zeroed in finally, so the encoded key bytes are cleared even when the vault
                // update throws. The same pattern is used in persistIdentityAndCandidate and
                // stageFreshRotationCandidate.
                encoded.fill(0)
            }
        }
        // Any reload failure other than cancellation is wrapped, so callers can tell that the
        // vault already holds the committed enrollment. Cancellation is rethrown unchanged so
        // coroutine cancellation still propagates.
        try {
            runtimeReloader.reload(accountId, accessToken)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Throwable) {
            throw DeviceEnrollmentRuntimeReloadException(failure)
        }
        return DeviceEnrollmentResult.Ready(
            identity = identity,
            deviceId = candidate.material.deviceId,
            serverMutationPerformed = serverMutationPerformed,
        )
    }

    // Records the server-confirmed uid together with the candidate. Registered material is trusted
    // for that uid, while pending or generated material is staged as pending enrollment under it.
    private suspend fun persistIdentityAndCandidate(
        accountId: AccountId,
        uid: Long,
        candidate: Candidate,
    ) {
        val encoded = candidate.material.encodeForVault()
        try {
            secretVault.update(accountId) { current ->
                val secrets = requireSecrets(current)
                when (candidate.origin) {
                    CandidateOrigin.REGISTERED ->
                        secrets.trustIdentityForRegisteredDevice(uid, encoded)
                    CandidateOrigin.PENDING,
                    CandidateOrigin.GENERATED,
                    -> secrets.stageDeviceEnrollment(uid, encoded)
                }
            }
        } finally {
            encoded.fill(0)
        }
    }

    // Generates a replacement key pinned to the current device id, stages it as pending, and
    // closes it when the block ends. The returned deviceId equals the old one, because
    // createCandidate rejects any other id.
    private suspend fun stageFreshRotationCandidate(
        accountId: AccountId,
        identity: AuthenticatedAccountIdentity,
        deviceId: String?,
    ): DeviceEnrollmentResult.RecoveryRequired {
        createCandidate(requiredDeviceId = deviceId).use { fresh ->
            val encoded = fresh.encodeForVault()
            try {
                secretVault.update(accountId) { current ->
                    requireSecrets(current).stageDeviceEnrollment(identity.uid, encoded)
                }
            } finally {
                encoded.fill(0)
            }
            return DeviceEnrollmentResult.RecoveryRequired(
                identity = identity,
                deviceId = fresh.deviceId,
            )
        }
    }

    // Prefers the pending key, then the registered key, and otherwise generates a new one.
    // Example: with no pending key, a registered key present and requirePending true, the result
    // is a GENERATED key with the registered device id. A missing vault entry throws
    // MissingAccountSecretsException, and undecodable bytes become
    // DeviceEnrollmentLocalStateException.
    private suspend fun loadCandidate(
        accountId: AccountId,
        requirePending: Boolean,
    ): Candidate {
        val secrets = secretVault.read(accountId) ?: throw MissingAccountSecretsException()
        // The secrets object is closed when this block exits, including on the early returns
        // below.
        return secrets.use {
            val pending = it.usePendingDeviceKeyMaterial { bytes ->
                bytes?.let(::decodeKeyMaterial)
            }
            if (pending != null) {
                return Candidate(pending, CandidateOrigin.PENDING)
            }

            val registered = it.useRegisteredDeviceKeyMaterial { bytes ->
                bytes?.let(::decodeKeyMaterial)
            }
            if (registered == null) {
                return Candidate(createCandidate(requiredDeviceId = null), CandidateOrigin.GENERATED)
            }
            if (!requirePending) {
                return Candidate(registered, CandidateOrigin.REGISTERED)
            }

            // The registered material is needed only for its device id here, and the use block
            // closes it right after.
            registered.use { active ->
                Candidate(createCandidate(requiredDeviceId = active.deviceId), CandidateOrigin.GENERATED)
            }
        }
    }

    // When a device id is requested and the factory returns another one, the returned material is
    // closed before throwing, so it does not stay open.
    private fun createCandidate(requiredDeviceId: String?): StoredDeviceKeyMaterial {
        val candidate = keyMaterialFactory.create(requiredDeviceId)
        if (requiredDeviceId != null && candidate.deviceId != requiredDeviceId) {
            candidate.close()
            throw DeviceEnrollmentLocalStateException(
                IllegalStateException("Rotation key factory changed the device id"),
            )
        }
        return candidate
    }

    // Matches the exact lowercase strings "verified", "unverified" and "new". Any other value,
    // including a different case, is a contract error rather than a default status.
    private suspend fun readStatus(
        remote: DeviceEnrollmentRemoteSession,
        publicKey: String,
    ): DeviceVerificationStatus {
        val request = DeviceVerifyStatusRequest(publicKey = publicKey)
        val response: DeviceVerifyStatusData = remote
            .checkVerifyStatus(request)
            .requireData("check_verify_status")
        return when (response.status) {
            "verified" -> DeviceVerificationStatus.VERIFIED
            "unverified" -> DeviceVerificationStatus.UNVERIFIED
            "new" -> DeviceVerificationStatus.NEW
            else -> throw DeviceEnrollmentContractException("Unknown device verification status")
        }
    }

    // The response must report "verified" and echo the device id, public key, os type and device
    // name that were sent. For example, a reply with status verified but a different device name
    // still throws.
    private suspend fun register(
        remote: DeviceEnrollmentRemoteSession,
        candidate: StoredDeviceKeyMaterial,
    ) {
        val publicKey = candidate.publicKeyHex()
        val request = DeviceRegistrationRequest(
            deviceId = candidate.deviceId,
            publicKey = publicKey,
            osType = 1,
            deviceName = metadata.deviceName,
        )
        val response: DeviceRegistrationData = remote
            .registerDevice(request)
            .requireData("verify_device")
        if (
            response.status != "verified" ||
            response.deviceId != candidate.deviceId ||
            response.publicKey != publicKey ||
            response.osType != 1 ||
            response.deviceName != metadata.deviceName
        ) {
            throw DeviceEnrollmentContractException("Device registration response does not match the request")
        }
    }

    // The response must report "verified", echo the device id and public key, and carry
    // requestedAt > 0 and processTime >= 0. Unlike registration, the device name and os type are
    // not compared.
    private suspend fun reverify(
        remote: DeviceEnrollmentRemoteSession,
        candidate: StoredDeviceKeyMaterial,
        recoveryProof: DeviceRecoveryProof,
    ) {
        val publicKey = candidate.publicKeyHex()
        val request = DeviceReverificationRequest(
            deviceId = candidate.deviceId,
            publicKey = publicKey,
            osType = 1,
            deviceName = metadata.deviceName,
            phoneToken = recoveryProof.phoneToken,
            emailToken = recoveryProof.emailToken,
            mfaToken = recoveryProof.mfaToken,
        )
        val response: DeviceReverificationData = remote
            .reverifyDevice(request)
            .requireData("reverify_device")
        if (
            response.status != "verified" ||
            response.deviceId != candidate.deviceId ||
            response.publicKey != publicKey ||
            response.requestedAt <= 0 ||
            response.processTime < 0
        ) {
            throw DeviceEnrollmentContractException("Device reverification response does not match the request")
        }
    }

    // Rejects data whose account id differs from the expected one or whose uid is 0 or negative.
    // Every later vault write is therefore keyed to a uid the server confirmed for this account.
    private fun validateIdentity(
        expectedAccountId: AccountId,
        envelope: ApiEnvelope<AccountInfoData>,
    ): AuthenticatedAccountIdentity {
        val data = envelope.requireData("account_info")
        if (data.accountId != expectedAccountId.value || data.uid <= 0) {
            throw AccountIdentityMismatchException()
        }
        return AuthenticatedAccountIdentity.create(expectedAccountId, data.uid)
    }

    private fun requireSecrets(value: AccountLongLivedSecrets?): AccountLongLivedSecrets =
        value ?: throw MissingAccountSecretsException()

    private fun decodeKeyMaterial(bytes: ByteArray): StoredDeviceKeyMaterial =
        try {
            StoredDeviceKeyMaterial.decode(bytes)
        } catch (failure: InvalidStoredDeviceKeyMaterialException) {
            throw DeviceEnrollmentLocalStateException(failure)
        }

    // A nonzero envelope code becomes DeviceEnrollmentRejectedException carrying the operation
    // label. Code 0 with null data becomes a contract error, for example "account_info returned no
    // data".
    private fun <T> ApiEnvelope<T>.requireData(operation: String): T {
        if (code != 0) {
            throw DeviceEnrollmentRejectedException(operation = operation, envelopeCode = code)
        }
        return data ?: throw DeviceEnrollmentContractException("$operation returned no data")
    }

    // Pairs key material with the slot it came from. Closing the candidate closes the material, so
    // each use block in this class releases the key it loaded or generated.
    private data class Candidate(
        val material: StoredDeviceKeyMaterial,
        val origin: CandidateOrigin,
    ) : AutoCloseable {
        override fun close() {
            material.close()
        }
    }

    // REGISTERED comes from the vault's registered slot and PENDING from its pending slot.
    // GENERATED was created in this pass and enters the vault only when
    // persistIdentityAndCandidate stages it.
    private enum class CandidateOrigin {
        REGISTERED,
        PENDING,
        GENERATED,
    }

    // Parsed from the server's status strings by readStatus.
    private enum class DeviceVerificationStatus {
        NEW,
        VERIFIED,
        UNVERIFIED,
    }
}
