// A stand-in for the microphone, for the app's start command and tests under Robolectric, whose
// own MediaRecorder shadow writes nothing. This shadow (install it with
// @Config(shadows = [MediaRecorderStandIn::class])) writes what a recording produces to the output
// file: prepare creates the file with an MPEG-4 'ftyp' header, and stop appends the encoded audio
// of the time spent recording (pauses excluded, Robolectric's clock) at the configured bit rate;
// the "audio" is silence, as no sound reaches a test.
package tech.pelmevex.matrixxchat.stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MediaRecorderStandIn : ShadowMediaRecorder() {
    private var outputFile: File? = null
    private var recordingSince: Long? = null
    private var recordedMillis = 0L

    @Implementation
    protected fun setOutputFile(file: File) {
        outputFile = file
    }

    @Implementation
    override fun prepare() {
        outputFile?.writeBytes(FTYP_HEADER)
        super.prepare()
    }

    @Implementation
    override fun start() {
        super.start()
        recordingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun pause() {
        recordedMillis += recordingSince?.let { SystemClock.uptimeMillis() - it } ?: 0L
        recordingSince = null
    }

    @Implementation
    protected fun resume() {
        recordingSince = SystemClock.uptimeMillis()
    }

    /**
     * Stopping right after start succeeds here; MediaRecorder throws RuntimeException when no
     * valid data arrived.
     */
    @Implementation
    override fun stop() {
        pause()
        val bitRate = audioEncodingBitRate.takeIf { it > 0 } ?: DEFAULT_BIT_RATE
        // At least one frame's worth, so even an instant recording leaves audio behind the header.
        val audioBytes = maxOf(recordedMillis * bitRate / 8_000, MIN_AUDIO_BYTES)
        outputFile?.appendBytes(ByteArray(audioBytes.toInt()))
        super.stop()
    }

    private companion object {
        const val DEFAULT_BIT_RATE = 64_000
        const val MIN_AUDIO_BYTES = 256L
        val FTYP_HEADER = byteArrayOf(
            0, 0, 0, 24, 'f'.code.toByte(), 't'.code.toByte(), 'y'.code.toByte(), 'p'.code.toByte(),
            'M'.code.toByte(), '4'.code.toByte(), 'A'.code.toByte(), ' '.code.toByte(), 0, 0, 0, 0,
            'M'.code.toByte(), '4'.code.toByte(), 'A'.code.toByte(), ' '.code.toByte(),
            'm'.code.toByte(), 'p'.code.toByte(), '4'.code.toByte(), '2'.code.toByte(),
        )
    }
}
