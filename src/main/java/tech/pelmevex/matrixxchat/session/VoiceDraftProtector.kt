/*
 * Encrypts a recorded voice draft file, or checks an encrypted one, and reports either result as
 * an inspection.
 */
package tech.pelmevex.matrixxchat.session

import java.io.File

interface VoiceDraftProtector {
    @Throws(VoiceDraftProtectionException::class)
    fun protect(
        sourceFile: File,
        encryptedFile: File,
        draftId: String,
        waveform: List<Int>
    ): ProtectedVoiceDraftInspection

    /**
     * Checks an existing encrypted file against the given draft id.
     */
    @Throws(VoiceDraftProtectionException::class)
    fun inspect(encryptedFile: File, draftId: String): ProtectedVoiceDraftInspection
}
