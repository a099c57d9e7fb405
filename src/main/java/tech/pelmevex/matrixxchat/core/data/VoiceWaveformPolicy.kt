/*
 * Shared bounds for waveform levels and sample counts, which VoiceRecordingSnapshot checks on
 * construction.
 */
package tech.pelmevex.matrixxchat.core.data

internal object VoiceWaveformPolicy {
    const val MIN_LEVEL = 0
    const val MAX_LEVEL = 255
    const val MAX_SAMPLES = 96
    const val SAMPLE_INTERVAL_MILLIS = 100L
}
