/*
 * Recording state whose constructor rejects invalid draft ids, negative or longer-than-a-day
 * durations, and waveforms outside VoiceWaveformPolicy bounds.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft

data class VoiceRecordingSnapshot(
    val draftId: String,
    val elapsedMillis: Long,
    val waveform: List<Int> = emptyList(),
) {
    init {
        require(ComposerRecordingDraft.isValidDraftId(draftId)) { "Voice recording draft id is invalid" }
        // At most one day of recording.
        require(elapsedMillis in 0..86_400_000L) {
            "Voice recording elapsed time is outside the local limit"
        }
        // An empty waveform, which is the default, passes both waveform checks.
        require(waveform.size <= VoiceWaveformPolicy.MAX_SAMPLES) {
            "Voice recording waveform exceeds the bounded sample count"
        }
        // One out-of-range level, such as 256 or -1, makes the whole snapshot throw
        // IllegalArgumentException.
        require(waveform.all { it in VoiceWaveformPolicy.MIN_LEVEL..VoiceWaveformPolicy.MAX_LEVEL }) {
            "Voice recording waveform contains an invalid level"
        }
    }
}
