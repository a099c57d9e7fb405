package tech.pelmevex.matrixxchat.session

import android.system.Os
import android.system.OsConstants

import java.io.File
import java.io.FileOutputStream

object AndroidAtomicVoiceDraftPublisher {
    /**
     * Publishes a pending file by renaming it to the final file in the same
     * directory. The descriptor is fsynced before the publish rename and the
     * parent is fsynced after it; a failed parent fsync is ignored. Returns
     * whether the final file exists and the pending one is gone.
     */
    fun publish(pendingFile: File, finalFile: File): Boolean = try {
        // Canonical paths make the same-directory check and existence checks compare resolved
        // files.
        val pendingPath = pendingFile.canonicalFile
        val finalPath = finalFile.canonicalFile
        // Refuses to overwrite an existing final file or to rename across directories, where the
        // rename would not be a single atomic step.
        if (!pendingPath.isFile || finalPath.exists() || pendingPath.parentFile != finalPath.parentFile) {
            false
        } else {
            // Flushes the pending file's contents before the rename so the published name never
            // points at unsynced data.
            FileOutputStream(pendingPath, true).use { output -> output.fd.sync() }
            Os.rename(pendingPath.absolutePath, finalPath.absolutePath)
            // Syncing the parent directory persists the rename entry; a failure here is swallowed
            // because the rename has already taken effect.
            runCatching {
                val descriptor = Os.open(
                    checkNotNull(finalPath.parentFile).absolutePath,
                    OsConstants.O_RDONLY,
                    0,
                )
                try {
                    Os.fsync(descriptor)
                } finally {
                    Os.close(descriptor)
                }
            }
            // Confirms the outcome on disk rather than trusting the rename call.
            finalPath.isFile && !pendingPath.exists()
        }
    } catch (_: Exception) {
        // Any exception, including from the rename, reports failure instead of propagating.
        false
    }
}
