/*
 * Records microphone audio into an MPEG-4/AAC file through MediaRecorder and reports amplitude
 * samples while recording. prepareAndStart configures and starts a recorder, then schedules a
 * main-looper runnable that reads the recorder's max amplitude every sample interval and passes it
 * to the caller's callback. pause and resume only switch whether those ticks produce a value. The
 * expected order is prepareAndStart, optional pause and resume, stop, then release. Every public
 * method and the sampler's read share the instance monitor.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import tech.pelmevex.matrixxchat.core.data.VoiceWaveformPolicy

internal class AndroidVoiceRecordingEngine(
    private val context: Context,
) : VoiceRecordingEngine {
    private var recorder: MediaRecorder? = null
    private var amplitudeCallback: ((Int) -> Unit)? = null
    private var sampling = false
    private val amplitudeHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each tick while recorder is non-null; while sampling is off a tick
     * yields no value but polling continues, so resume does not need to post again.
     */
    private val amplitudeSampler = object : Runnable {
        override fun run() {
            sampleAmplitude()?.let { amplitude -> amplitudeCallback?.invoke(amplitude) }
            // Keep polling for as long as a recorder is attached.
            if (recorder != null) {
                amplitudeHandler.postDelayed(this, VoiceWaveformPolicy.SAMPLE_INTERVAL_MILLIS)
            }
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun prepareAndStart(
        outputFile: File,
        onLimitReached: () -> Unit,
        onError: () -> Unit,
        onAmplitudeSample: (Int) -> Unit,
    ) {
        // The new recorder is stored in recorder only after start succeeds; on any failure the
        // catch cancels sampling, releases this candidate and rethrows.
        val candidate = createMediaRecorder()
        try {
            candidate.setAudioSource(MediaRecorder.AudioSource.MIC)
            candidate.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            candidate.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            candidate.setAudioChannels(1)
            candidate.setAudioSamplingRate(AUDIO_SAMPLE_RATE_HZ)
            candidate.setAudioEncodingBitRate(AUDIO_BIT_RATE_BPS)
            candidate.setMaxDuration(86_400_000)
            candidate.setMaxFileSize(134_217_728L)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                candidate.setPrivacySensitive(true)
            }
            candidate.setOutputFile(outputFile)
            // Reaching either the duration cap or the file-size cap set above arrives here and
            // maps to onLimitReached; other info codes are ignored.
            candidate.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> onLimitReached()
                    MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> onLimitReached()
                }
            }
            candidate.setOnErrorListener { _, _, _ -> onError() }
            candidate.prepare()
            candidate.start()
            recorder = candidate
            amplitudeCallback = onAmplitudeSample
            sampling = true
            amplitudeHandler.postDelayed(amplitudeSampler, VoiceWaveformPolicy.SAMPLE_INTERVAL_MILLIS)
        } catch (failure: Throwable) {
            amplitudeHandler.removeCallbacks(amplitudeSampler)
            amplitudeCallback = null
            sampling = false
            candidate.release()
            throw failure
        }
    }

    @Synchronized
    override fun pause() {
        // requireNotNull throws IllegalArgumentException when no recorder is attached, as before
        // prepareAndStart or after release.
        requireNotNull(recorder).pause()
        sampling = false
    }

    @Synchronized
    override fun resume() {
        requireNotNull(recorder).resume()
        sampling = true
    }

    @Synchronized
    override fun stop() {
        // Pending ticks are cancelled before stopping so no sample reads a stopped recorder; the
        // recorder stays attached until release.
        sampling = false
        amplitudeHandler.removeCallbacks(amplitudeSampler)
        requireNotNull(recorder).stop()
    }

    @Synchronized
    override fun release() {
        sampling = false
        amplitudeHandler.removeCallbacks(amplitudeSampler)
        amplitudeCallback = null
        recorder?.release()
        recorder = null
    }

    @Synchronized
    private fun sampleAmplitude(): Int? {
        if (!sampling) return null
        // A throwing maxAmplitude read yields null, so that tick is skipped instead of failing on
        // the main looper.
        return runCatching { recorder?.maxAmplitude }.getOrNull()
    }

    /**
     * API 31 and later take a Context; older versions use the deprecated no-argument constructor.
     */
    private fun createMediaRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

    private companion object {
        const val AUDIO_SAMPLE_RATE_HZ = 48_000
        const val AUDIO_BIT_RATE_BPS = 64_000
    }
}
