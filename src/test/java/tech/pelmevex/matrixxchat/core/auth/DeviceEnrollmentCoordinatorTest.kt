package tech.pelmevex.matrixxchat.core.auth

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountLongLivedSecrets
import tech.pelmevex.matrixxchat.core.session.EncryptedAccountSecretVault
import tech.pelmevex.matrixxchat.core.session.SessionAccessToken
import tech.pelmevex.matrixxchat.session.AndroidKeystoreAccountSecretCipher
import tech.pelmevex.matrixxchat.session.NoBackupAccountSecretStore
import tech.pelmevex.matrixxchat.session.RetrofitDeviceEnrollmentRemoteFactory
import tech.pelmevex.matrixxchat.stubs.AndroidKeyStoreStandIn
import tech.pelmevex.matrixxchat.stubs.ChatServerStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceEnrollmentCoordinatorTest {
    /**
     * Built when the test instance is constructed. JUnit creates one instance per test, so each
     * test gets its own server, which stopServer closes. The seeded uid 42 is the value enrollment
     * must record.
     */
    private val server = ChatServerStandIn().start().apply {
        seedAccount("alice", uid = 42, accessToken = "alice-access", refreshToken = "alice-im-refresh")
        pointJvmProxyHere()
    }

    @After
    fun stopServer() = server.close()

    @Test
    fun registersANewKeyIsIdempotentAndRecoversAnUnverifiedOne() = runTest {
        AndroidKeyStoreStandIn.install()
        val alice = AccountId.parse("alice")
        val token = SessionAccessToken.from("alice-access")
        val vault = EncryptedAccountSecretVault(
            AndroidKeystoreAccountSecretCipher(),
            NoBackupAccountSecretStore(ApplicationProvider.getApplicationContext()),
        )
        // The vault starts with only the application refresh token and no device key, so the first
        // ensureRegistered has to register one.
        vault.write(alice, AccountLongLivedSecrets.create("alice-app-refresh"))
        // Collects each account the coordinator asks to reload, for the final check.
        val reloads = mutableListOf<AccountId>()
        val coordinator = DeviceEnrollmentCoordinator(
            secretVault = vault,
            remoteFactory = RetrofitDeviceEnrollmentRemoteFactory,
            runtimeReloader = { id, _ -> reloads += id },
            metadata = DeviceEnrollmentMetadata("Matrix X Chat Android"),
        )
        // Asserts that no key material is left pending and that uid 42 is trusted.
        suspend fun registeredKey() = vault.read(alice)!!.use { s ->
            assertFalse(s.hasPendingDeviceKeyMaterial())
            assertEquals(42L, s.trustedAccountUid)
            // Copies the bytes out so they can be compared after the read scope ends.
            s.useDeviceKeyMaterial { it.copyOf() }
        }

        val first = coordinator.ensureRegistered(alice, token) as DeviceEnrollmentResult.Ready
        assertTrue(first.serverMutationPerformed)
        assertEquals(42L, first.identity.uid)
        val key = registeredKey()

        // With the same token and a stored key, no server mutation happens and the stored key
        // bytes stay identical.
        val again = coordinator.ensureRegistered(alice, token) as DeviceEnrollmentResult.Ready
        assertFalse(again.serverMutationPerformed)
        assertTrue(key.contentEquals(registeredKey()))

        // After the server marks the device unverified, ensureRegistered reports RecoveryRequired
        // and does not re-register.
        server.markDeviceUnverified("alice", first.deviceId)
        val recovery = coordinator.ensureRegistered(alice, token)
        assertTrue(recovery is DeviceEnrollmentResult.RecoveryRequired)
        // Recovery needs a proof. It reuses first.deviceId but the stored key changes.
        val recovered = coordinator.reverify(alice, token, DeviceRecoveryProof.create(phoneToken = "sms-123"))
        assertTrue(recovered.serverMutationPerformed)
        assertEquals(first.deviceId, recovered.deviceId)
        assertFalse(key.contentEquals(registeredKey()))
        // Three reloads are expected across the four coordinator calls.
        assertEquals(listOf(alice, alice, alice), reloads)
    }
}
