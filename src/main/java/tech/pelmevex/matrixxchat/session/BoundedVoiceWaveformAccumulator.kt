/*
 * Reduces a stream of MediaRecorder amplitudes to a bounded list of waveform levels. Each raw
 * value is square-root scaled, and the peak of each bucket of raw values is stored. When the
 * stored list grows past maxSamples, neighbouring peaks are merged and later buckets take twice as
 * many raw values. snapshot reads this state without changing it.
 */
package tech.pelmevex.matrixxchat.session

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import tech.pelmevex.matrixxchat.core.data.VoiceWaveformPolicy

/** Streaming MediaRecorder waveform reducer that never stores more than its configured cap. */
class BoundedVoiceWaveformAccumulator(
    private val maxSamples: Int = VoiceWaveformPolicy.MAX_SAMPLES,
) {
    private val samples = mutableListOf<Int>()
    /**
     * Number of raw amplitudes folded into one stored peak. It starts at 1 and is doubled by each
     * collapse.
     */
    private var rawSamplesPerBucket = 1
    private var pendingSamples = 0
    private var pendingPeak = 0

    init {
        require(maxSamples > 1)
    }

    fun addRawAmplitude(amplitude: Int) {
        val bounded = amplitude.coerceIn(0, MAX_MEDIA_RECORDER_AMPLITUDE)
        // The square root lifts quiet input. For example, 8192 / 32767 ≈ 0.25, its square root ≈
        // 0.5, and 0.5 × 255 gives 127 before the clamp to the policy range.
        val scaled = (sqrt(bounded / MAX_MEDIA_RECORDER_AMPLITUDE.toDouble()) * 255.0)
            .toInt()
            .coerceIn(VoiceWaveformPolicy.MIN_LEVEL, VoiceWaveformPolicy.MAX_LEVEL)
        pendingPeak = max(pendingPeak, scaled)
        pendingSamples += 1
        if (pendingSamples >= rawSamplesPerBucket) {
            flushBucket()
        }
        // The list can reach maxSamples + 1 here, and the collapse brings it back to about half.
        if (samples.size > maxSamples) {
            collapse()
        }
    }

    fun snapshot(): List<Int> {
        val current = samples.toMutableList()
        // A partly filled bucket still appears in the result, using the peak it holds so far.
        if (pendingSamples > 0) current.add(pendingPeak)
        // Only the copy is merged, and rawSamplesPerBucket is left as it was, so a snapshot never
        // changes later bucketing.
        while (current.size > maxSamples) {
            val collapsed = current.chunked(2).map { pair -> pair.max() }
            current.clear()
            current.addAll(collapsed)
        }
        return current
    }

    private fun flushBucket() {
        samples.add(pendingPeak)
        pendingSamples = 0
        pendingPeak = 0
    }

    // Halves the stored samples by keeping each pair's peak and doubles the raw samples per bucket.
    private fun collapse() {
        // Pairs merge as chunks of two, and an odd tail stays alone. For example, with maxSamples
        // 4, five peaks a..e become max(a,b), max(c,d) and e.
        val collapsed = samples.chunked(2).map { pair -> pair.max() }
        samples.clear()
        samples.addAll(collapsed)
        // Bucket width stops growing at 2^20 raw values.
        rawSamplesPerBucket = min(rawSamplesPerBucket * 2, MAX_BUCKET_WIDTH)
    }

    private companion object {
        const val MAX_MEDIA_RECORDER_AMPLITUDE = 32767
        const val MAX_BUCKET_WIDTH = 1 shl 20
    }
}
