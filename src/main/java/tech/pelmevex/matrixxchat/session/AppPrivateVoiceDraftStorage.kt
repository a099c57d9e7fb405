/*
 * Maps each account and voice draft id to file locations under the app's no-backup files
 * directory. Each account gets a directory named by the SHA-256 hex of its id, under one root for
 * encrypted drafts and under a legacy root for plain drafts. Every draft path is built through
 * scopedFile, so a draft id that would resolve outside the account directory fails with
 * IllegalArgumentException. The draftIdFrom helpers reverse this naming and accept a name only if
 * ComposerRecordingDraft validates the remaining id.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context

import java.io.File
import java.io.IOException
import java.security.MessageDigest

import tech.pelmevex.matrixxchat.core.model.ComposerRecordingDraft

object AppPrivateVoiceDraftStorage {
    const val ROOT_DIRECTORY = "matrixx-voice-drafts-v2"
    const val LEGACY_ROOT_DIRECTORY = "matrixx-voice-drafts-v1"
    const val VOICE_MIME_TYPE = "audio/mp4"
    const val VOICE_EXTENSION = "m4a"
    const val MAX_VOICE_BYTES = 134_217_728L
    const val RAW_PENDING_SUFFIX = ".$VOICE_EXTENSION.pending"
    const val ENCRYPTED_PENDING_SUFFIX = ".$VOICE_EXTENSION.aead.pending"
    const val ENCRYPTED_SUFFIX = ".$VOICE_EXTENSION.aead"

    fun accountDirectory(context: Context, accountId: String): File =
        File(File(context.applicationContext.noBackupFilesDir, ROOT_DIRECTORY), accountDigest(accountId))

    fun legacyAccountDirectory(context: Context, accountId: String): File =
        File(File(context.applicationContext.noBackupFilesDir, LEGACY_ROOT_DIRECTORY), accountDigest(accountId))

    fun isValidDraftId(draftId: String): Boolean =
        ComposerRecordingDraft.isValidDraftId(draftId)

    fun finalFile(directory: File, draftId: String): File =
        directory.scopedFile("$draftId$ENCRYPTED_SUFFIX")

    fun rawPendingFile(directory: File, draftId: String): File =
        directory.scopedFile("$draftId$RAW_PENDING_SUFFIX")

    fun encryptedPendingFile(directory: File, draftId: String): File =
        directory.scopedFile("$draftId$ENCRYPTED_PENDING_SUFFIX")

    fun legacyFinalFile(directory: File, draftId: String): File =
        directory.scopedFile("$draftId.$VOICE_EXTENSION")

    /**
     * Both directories are tried before anything is thrown, so a failure on the first does not
     * leave the second in place. The first failure is thrown, and a later one is attached to it as
     * suppressed. A directory that does not exist counts as removed.
     */
    fun removeAccountDirectory(context: Context, accountId: String) {
        var failure: Throwable? = null
        for (directory in listOf(
            accountDirectory(context, accountId),
            legacyAccountDirectory(context, accountId),
        )) {
            if (directory.exists() && !directory.deleteRecursively()) {
                val directoryFailure = IOException("Account voice draft directory could not be removed")
                val existing = failure
                if (existing == null) {
                    failure = directoryFailure
                } else {
                    existing.addSuppressed(directoryFailure)
                }
            }
        }
        failure?.let { throw it }
    }

    /**
     * For example, "abc.m4a.aead" yields "abc" if that id is valid, while "abc.m4a.aead.pending"
     * yields null because it does not end with the final suffix.
     */
    fun draftIdFromFinalFile(file: File): String? =
        file.name.takeIf { it.endsWith(ENCRYPTED_SUFFIX) }
            ?.removeSuffix(ENCRYPTED_SUFFIX)
            ?.takeIf(::isValidDraftId)

    fun draftIdFromEncryptedPendingFile(file: File): String? =
        file.name.takeIf { it.endsWith(ENCRYPTED_PENDING_SUFFIX) }
            ?.removeSuffix(ENCRYPTED_PENDING_SUFFIX)
            ?.takeIf(::isValidDraftId)

    /**
     * For example, "abc.m4a" yields "abc"; an invalid id yields null.
     */
    fun draftIdFromLegacyFinalFile(file: File): String? =
        file.name.takeIf { it.endsWith(".$VOICE_EXTENSION") && !it.endsWith(RAW_PENDING_SUFFIX) }
            ?.removeSuffix(".$VOICE_EXTENSION")
            ?.takeIf(::isValidDraftId)

    /**
     * The result is 64 lowercase hex characters, so the raw account id never becomes part of a
     * path.
     */
    fun accountDigest(accountId: String): String = accountId.sha256()

    // Rejects file names that resolve outside the given directory.
    private fun File.scopedFile(fileName: String): File {
        // Canonicalizing both sides resolves ".." and symbolic links, so the parent check compares
        // real locations; canonicalFile can throw IOException.
        val root = canonicalFile
        val candidate = File(root, fileName).canonicalFile
        require(candidate.parentFile == root) { "Voice draft escaped the account-private directory" }
        return candidate
    }

    private fun String.sha256(): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex digits (0x0a becomes "0a", -1 becomes "ff"), giving 64
        // characters for the 32-byte digest.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
