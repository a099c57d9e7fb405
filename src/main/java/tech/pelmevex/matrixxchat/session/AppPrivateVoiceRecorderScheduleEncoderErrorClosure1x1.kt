/*
 * Handles an encoder error by aborting the active recording under the recorder mutex and emitting
 * Failed with ENCODER_UNAVAILABLE.
 */
package tech.pelmevex.matrixxchat.session

import kotlinx.coroutines.sync.withLock

import tech.pelmevex.matrixxchat.core.data.VoiceRecorderEvent
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFailure

internal class AppPrivateVoiceRecorderScheduleEncoderErrorClosure1x1(
    private val recorder: AppPrivateVoiceRecorder,
) : suspend () -> Unit {
    override suspend fun invoke() {
        recorder.mutex.withLock {
            val recording = recorder.active ?: return
            // The id is read before abortLocked so that the Failed event can still name the
            // aborted draft.
            val draftId = recording.draftId
            recorder.abortLocked(recording)
            recorder.mutableEvents.tryEmit(
                VoiceRecorderEvent.Failed(
                    draftId,
                    VoiceRecordingFailure.ENCODER_UNAVAILABLE,
                ),
            )
        }
    }
}
