/*
 * Adds one amplitude reading to the active recording's waveform under the recorder mutex. With no
 * active recording, nothing happens.
 */
package tech.pelmevex.matrixxchat.session

import kotlinx.coroutines.sync.withLock

internal class AppPrivateVoiceRecorderScheduleAmplitudeSampleClosure1x1(
    private val recorder: AppPrivateVoiceRecorder,
    private val amplitude: Int,
    private val draftId: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        recorder.mutex.withLock {
            // Samples that arrive after the draft changed are dropped.
            recorder.active?.takeIf { it.draftId == draftId }?.waveform?.addRawAmplitude(amplitude)
        }
    }
}
