/*
 * Starts recording into a file with limit, error and amplitude callbacks, then pauses, resumes,
 * stops and releases.
 */
package tech.pelmevex.matrixxchat.session

import java.io.File
import java.io.IOException

interface VoiceRecordingEngine {
    @Throws(IOException::class)
    fun prepareAndStart(
        outputFile: File,
        onLimitReached: () -> Unit,
        onError: () -> Unit,
        onAmplitudeSample: (Int) -> Unit
    )

    fun pause()

    fun resume()

    fun stop()

    fun release()
}
