/*
 * Turns a plaintext voice recording into its final protected file. It encrypts into a staging
 * file, atomically moves that file to the final path, and only then deletes the plaintext. Each
 * failure step removes what it produced, so a final file exists only after the plaintext is gone.
 */
package tech.pelmevex.matrixxchat.session

import java.io.File
import java.io.IOException

/** Encrypts first, then publishes, and deletes plaintext only after the encrypted file has been published. */
internal class EncryptedVoiceDraftPublisher(
    private val protector: VoiceDraftProtector,
    private val atomicPublish: (source: File, destination: File) -> Boolean =
        AndroidAtomicVoiceDraftPublisher::publish,
) : VoiceDraftPublisher {
    @Throws(IOException::class)
    override fun publish(
        rawPendingFile: File,
        encryptedPendingFile: File,
        finalFile: File,
        draftId: String,
        waveform: List<Int>,
    ): ProtectedVoiceDraftInspection {
        // Refuses to overwrite an existing draft before any work is done.
        if (finalFile.exists()) error("Voice draft final target already exists")

        // Clears any leftover staging output so the protector writes into a fresh file.
        encryptedPendingFile.delete()
        val inspection = protector.protect(rawPendingFile, encryptedPendingFile, draftId, waveform)
        // On failure, only the encrypted staging copy is removed, and the raw file stays in place
        // for another attempt.
        if (!atomicPublish(encryptedPendingFile, finalFile)) {
            encryptedPendingFile.delete()
            throw IOException("Protected voice draft could not be atomically published")
        }
        // If the plaintext cannot be removed, the published file is deleted, so a failed call
        // leaves no final draft behind.
        if (!rawPendingFile.delete()) {
            finalFile.delete()
            throw IOException("Voice draft plaintext staging could not be removed")
        }
        return inspection
    }

    @Throws(VoiceDraftProtectionException::class)
    override fun inspect(finalFile: File, draftId: String): ProtectedVoiceDraftInspection =
        protector.inspect(finalFile, draftId)
}
