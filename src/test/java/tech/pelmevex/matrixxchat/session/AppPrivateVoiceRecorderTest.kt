/*
 * Drives the app-private voice recorder through its whole life with the app's real permission
 * gate, audio focus and engine factory. The publisher is given a plain rename because Robolectric
 * lacks Os rename and fsync. The test checks the missing-permission refusal, the
 * one-recording-at-a-time rule, and that cancel leaves nothing behind. It then checks that finish
 * leaves one encrypted draft whose envelope another protector for the same account can read, and
 * that maintenance reports the directory within quota.
 */
package tech.pelmevex.matrixxchat.session

import android.Manifest
import android.app.Application
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFinishResult
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult
import tech.pelmevex.matrixxchat.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AppPrivateVoiceRecorderTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun recordsPausesResumesCancelsAndFinishesIntoAnEncryptedDraft() = runBlocking {
        AndroidKeyStoreStandIn.install()
        // The recorder works on this scope; it is cancelled at the end, after close().
        val scope = CoroutineScope(SupervisorJob())
        val directory = AppPrivateVoiceDraftStorage.accountDirectory(context, "alice")
        // The device parts as the app builds them, but unlimited storage capacity and a plain rename:
        // Robolectric's StorageManager reports no allocatable bytes and it lacks Os.fsync/rename.
        val recorder = AppPrivateVoiceRecorder(
            directory, AndroidVoiceRecordingPermissionGate(context), AndroidVoiceRecordingAudioFocus(context),
            AndroidVoiceRecordingEngineFactory(context), scope,
            EncryptedVoiceDraftPublisher(createVoiceDraftProtector("alice")) { from, to -> from.renameTo(to) },
        )
        // Puts the actual result into the failure message when it is not Applied.
        fun applied(result: VoiceRecordingOperationResult) = assertTrue("$result", result is VoiceRecordingOperationResult.Applied)

        assertEquals(VoiceRecordingOperationResult.Rejected(VoiceRecordingFailure.PERMISSION_REQUIRED), recorder.start("first"))
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        applied(recorder.start("first"))
        applied(recorder.pause("first"))
        applied(recorder.resume("first"))
        // While "first" is active (resumed), a start for "second" is refused with a conflict.
        assertEquals(VoiceRecordingOperationResult.Rejected(VoiceRecordingFailure.ACTIVE_RECORDING_CONFLICT), recorder.start("second"))
        applied(recorder.cancel("first"))

        applied(recorder.start("second"))
        SystemClock.sleep(1_000)
        val finished = recorder.finish("second")
        val published = checkNotNull(finished as? VoiceRecordingFinishResult.Published) { "$finished" }
        val draft = AppPrivateVoiceDraftStorage.finalFile(directory, "second")
        // The draft on disk is the encrypted envelope of the recorded bytes, and nothing else stays.
        assertEquals(published.byteCount, createVoiceDraftProtector("alice").inspect(draft, "second").byteCount)
        assertTrue(published.byteCount > 8_000)
        // Only the final draft stays in the directory: no temporary or cancelled recording files
        // remain.
        assertEquals(listOf(draft.name), directory.list()!!.toList())
        assertFalse(AppPrivateVoiceDraftStorage.finalFile(directory, "first").exists())
        val maintenance = AppPrivateVoiceDraftMaintenance(directory, EncryptedVoiceDraftPublisher(createVoiceDraftProtector("alice")))
        // "second" is passed as the protected draft, and maintenance must report the account
        // within its quota.
        assertTrue(maintenance.maintain(setOf("second")).withinAccountQuota)
        recorder.close()
        scope.cancel()
    }
}
