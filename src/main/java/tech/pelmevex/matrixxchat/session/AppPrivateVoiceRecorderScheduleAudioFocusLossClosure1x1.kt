/*
 * Reacts to audio focus loss by pausing the active recording and emitting Interrupted with the
 * snapshot, or Failed with the rejection reason. Pause and emit both run under the recorder mutex,
 * so no other locked recorder action can come between them.
 */
package tech.pelmevex.matrixxchat.session

import kotlinx.coroutines.sync.withLock

import tech.pelmevex.matrixxchat.core.data.VoiceRecorderEvent
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingInterruption
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingOperationResult

internal class AppPrivateVoiceRecorderScheduleAudioFocusLossClosure1x1(
    private val recorder: AppPrivateVoiceRecorder,
) : suspend () -> Unit {
    override suspend fun invoke() {
        recorder.mutex.withLock {
            // With no recording there is nothing to pause, so no event is emitted; the return
            // leaves invoke and releases the lock.
            val recording = recorder.active ?: return
            when (val result = recorder.pauseLocked(recording.draftId)) {
                is VoiceRecordingOperationResult.Applied -> recorder.mutableEvents.tryEmit(
                    VoiceRecorderEvent.Interrupted(
                        result.snapshot,
                        VoiceRecordingInterruption.AUDIO_FOCUS_LOSS,
                    ),
                )

                is VoiceRecordingOperationResult.Rejected -> recorder.mutableEvents.tryEmit(
                    VoiceRecorderEvent.Failed(recording.draftId, result.failure),
                )
            }
        }
    }
}
