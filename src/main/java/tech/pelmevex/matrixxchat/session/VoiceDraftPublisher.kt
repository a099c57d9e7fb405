/*
 * Turns pending recording files into a final draft file and reads a published draft back.
 */
package tech.pelmevex.matrixxchat.session

import java.io.File
import java.io.IOException

interface VoiceDraftPublisher {
    /**
     * This declares the broader IOException, while inspect declares only
     * VoiceDraftProtectionException.
     */
    @Throws(IOException::class)
    fun publish(
        rawPendingFile: File,
        encryptedPendingFile: File,
        finalFile: File,
        draftId: String,
        waveform: List<Int>
    ): ProtectedVoiceDraftInspection

    @Throws(VoiceDraftProtectionException::class)
    fun inspect(finalFile: File, draftId: String): ProtectedVoiceDraftInspection
}
