/*
 * Checks that the account secret vault encrypts secrets at rest, reads them back from its files
 * alone, and refuses an entry that was moved to another account or altered. One test writes
 * alice's secrets, then reads them through new vault instances over the same keystore and files.
 * It copies the entry to bob's file, flips one bit of it, and finally clears it.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.pelmevex.matrixxchat.core.common.sha256
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountLongLivedSecrets
import tech.pelmevex.matrixxchat.core.session.AccountSecretVaultException
import tech.pelmevex.matrixxchat.core.session.EncryptedAccountSecretVault
import tech.pelmevex.matrixxchat.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AccountSecretVaultTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val alice = AccountId.parse("alice")

    /**
     * Runs before each test; install() registers the provider only if it is not registered yet.
     */
    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    /**
     * A new vault on every call, so each read comes from the keystore and the stored file, not
     * from memory in an earlier vault.
     */
    private fun vault() = EncryptedAccountSecretVault(AndroidKeystoreAccountSecretCipher(), NoBackupAccountSecretStore(context))

    /**
     * The entry's location as the test expects it: the SHA-256 of the account id, under the
     * no-backup directory.
     */
    private fun entry(id: AccountId) =
        File(context.noBackupFilesDir, "account-secret-vault-v1/${id.value.sha256()}.vault")

    @Test
    fun secretsRoundTripEncryptedAndATamperedOrMovedEntryIsRefused() = runTest {
        // The 48 bytes 0..47, so the round trip can compare the device key byte for byte.
        val key = ByteArray(48) { it.toByte() }
        vault().write(alice, AccountLongLivedSecrets.create("app-refresh", key, "im-refresh", trustedAccountUid = 42))

        val stored = entry(alice).readBytes()
        // ISO-8859-1 maps every byte to one character, so the raw bytes are searched for the
        // plaintext token without decoding errors.
        assertTrue(!String(stored, Charsets.ISO_8859_1).contains("app-refresh"))
        // A fresh vault over the same keystore and files reads everything back.
        vault().read(alice)!!.use { secrets ->
            assertEquals("app-refresh", secrets.useApplicationRefreshToken { it })
            assertEquals("im-refresh", secrets.useImRefreshToken { it })
            secrets.useDeviceKeyMaterial { assertArrayEquals(key, it) }
            assertEquals(42L, secrets.trustedAccountUid)
        }

        // The entry is bound to its account: under another account's name it does not decrypt.
        val bob = AccountId.parse("bob")
        // Places alice's exact bytes under bob's file name; the read must throw rather than give
        // alice's secrets to bob.
        entry(alice).copyTo(entry(bob))
        assertTrue(runCatching { vault().read(bob) }.exceptionOrNull() is AccountSecretVaultException)

        // Flips the lowest bit of the last byte; the read must throw rather than return altered
        // secrets.
        stored[stored.size - 1] = (stored[stored.size - 1].toInt() xor 1).toByte()
        entry(alice).writeBytes(stored)
        assertTrue(runCatching { vault().read(alice) }.exceptionOrNull() is AccountSecretVaultException)

        // After clear(), a read gives null, not an exception.
        vault().clear(alice)
        assertNull(vault().read(alice))
    }
}
