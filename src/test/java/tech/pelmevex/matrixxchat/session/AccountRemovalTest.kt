/*
 * Checks that removing an account from the device closes its live session, cancels its pending
 * work and deletes its vault entry, database file, voice-draft directory and voice-draft keystore
 * key. The test first builds each of these for "alice" through the same classes the app uses, and
 * asserts the database file exists. It then runs AccountRemovalCoordinator.removeFromDevice once
 * and asserts that every one of them is gone.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.pelmevex.matrixxchat.core.database.DatabaseFactory
import tech.pelmevex.matrixxchat.core.session.AccountId
import tech.pelmevex.matrixxchat.core.session.AccountLongLivedSecrets
import tech.pelmevex.matrixxchat.core.session.AccountRemovalCoordinator
import tech.pelmevex.matrixxchat.core.session.AccountSessionManager
import tech.pelmevex.matrixxchat.core.session.AccountSessionResource
import tech.pelmevex.matrixxchat.core.session.AccountSessionState
import tech.pelmevex.matrixxchat.core.session.AccountWorkNamespace
import tech.pelmevex.matrixxchat.core.session.EncryptedAccountSecretVault
import tech.pelmevex.matrixxchat.core.session.SessionAccessToken
import tech.pelmevex.matrixxchat.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AccountRemovalTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private class Resource(override val accountId: AccountId) : AccountSessionResource {
        var closed = false
        override suspend fun updateAccessToken(accessToken: SessionAccessToken) = Unit
        override suspend fun onActivated() = Unit
        override suspend fun close() { closed = true }
    }

    @Test
    fun removalClosesTheSessionCancelsWorkAndDeletesDataSecretsAndKeys() = runBlocking {
        // Installed before the vault and the voice-draft key provider run, since both look up
        // "AndroidKeyStore", which Robolectric lacks.
        AndroidKeyStoreStandIn.install()
        // What the manifest's start-up provider does in the app (Robolectric runs no providers).
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer::class.java)
        val alice = AccountId.parse("alice")
        val vault = EncryptedAccountSecretVault(AndroidKeystoreAccountSecretCipher(), NoBackupAccountSecretStore(context))
        vault.write(alice, AccountLongLivedSecrets.create("app-refresh"))
        DatabaseFactory.create(context, alice.value).let { db ->
            // A first query opens the file.
            RoomVoiceDraftReferenceSource(db.conversationDao(), db.messageWriteDao()).protectedDraftIds()
            db.close()
        }
        val database = context.getDatabasePath("matrix_x_chat_alice.db")
        val drafts = AppPrivateVoiceDraftStorage.accountDirectory(context, alice.value).apply { mkdirs() }
        File(drafts, "draft.m4a.aead").writeBytes(byteArrayOf(1))
        AndroidKeystoreVoiceDraftKeyProvider(alice.value).key()
        val keyAlias = AndroidKeystoreVoiceDraftKeyProvider.alias(alice.value)
        // The one-hour delay keeps the work pending when removal runs, so its CANCELLED state can
        // only come from the cancellation tied to the account tag.
        val work = OneTimeWorkRequest.Builder(OutboxWorkProbeWorker::class.java)
            .setInitialDelay(1, TimeUnit.HOURS)
            .addTag(AccountWorkNamespace.tag(alice))
            .build()
        // result.get() blocks until WorkManager has stored the request, so the later cancellation
        // finds it.
        WorkManager.getInstance(context).enqueue(work).result.get()
        val manager = AccountSessionManager { id, _ -> Resource(id) }
        val session = manager.activate(alice, SessionAccessToken.from("alice-access"))
        assertTrue(database.exists())

        AccountRemovalCoordinator(manager, WorkManagerAccountWorkCanceller(context), vault, AndroidAccountLocalDataRemover(context))
            .removeFromDevice(alice)

        assertTrue(session.closed)
        assertEquals(AccountSessionState.SignedOut, manager.state.value)
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state)
        assertNull(vault.read(alice))
        assertFalse(database.exists())
        assertFalse(drafts.exists())
        // A KeyStore must be loaded before it can be queried; load(null) reads the provider's keys
        // without a stream.
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(keyAlias))
    }
}
