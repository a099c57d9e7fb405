/*
 * Finalizes the active recording when its limit is reached. It emits FinalizedAtLimit with the
 * snapshot and byte count, or Failed with the rejection reason.
 */
package tech.pelmevex.matrixxchat.session

import kotlinx.coroutines.sync.withLock

import tech.pelmevex.matrixxchat.core.data.VoiceRecorderEvent
import tech.pelmevex.matrixxchat.core.data.VoiceRecordingFinishResult

internal class AppPrivateVoiceRecorderScheduleLimitReachedClosure1x1(
    private val recorder: AppPrivateVoiceRecorder,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Falls back to the final drafts already present when the protected set can't be loaded.
        val protectedDraftIds = recorder.loadProtectedDraftIds() ?: recorder.maintenance.existingFinalDraftIds()
        // The ids are loaded before the mutex is taken, so other recorder actions aren't blocked
        // while loading runs. The active recording is checked only afterwards.
        recorder.mutex.withLock {
            // If the recording ended while the ids were loading, nothing is finalized and no event
            // is emitted.
            val recording = recorder.active ?: return
            when (val result = recorder.finishLocked(recording.draftId, true, protectedDraftIds)) {
                is VoiceRecordingFinishResult.Published -> recorder.mutableEvents.tryEmit(
                    VoiceRecorderEvent.FinalizedAtLimit(
                        result.snapshot,
                        result.byteCount,
                    ),
                )

                is VoiceRecordingFinishResult.Rejected -> recorder.mutableEvents.tryEmit(
                    VoiceRecorderEvent.Failed(recording.draftId, result.failure),
                )
            }
        }
    }
}
