/*
 * Stores one ciphertext blob per account under the no-backup files directory, in a file named by a
 * hash of the account id. Each operation runs on the IO dispatcher through AtomicFile, so a write
 * replaces an entry whole or not at all, and reads and writes share one size range.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.pelmevex.matrixxchat.core.session.AccountSecretStore

internal class NoBackupAccountSecretStore(
    context: Context,
) : AccountSecretStore {
    private val directory = File(context.noBackupFilesDir, DIRECTORY_NAME)

    override suspend fun read(accountId: String): ByteArray? = withContext(Dispatchers.IO) {
        val entry = entryFile(accountId)
        val atomicFile = AtomicFile(entry)
        // openRead restores AtomicFile's .bak copy, so a leftover backup alone still counts as an
        // entry.
        val backup = File("${entry.path}.bak")
        if (!entry.exists() && !backup.exists()) return@withContext null
        atomicFile.openRead().use { input ->
            check(entry.isFile && entry.length() in 1L..168098L) {
                "Protected account secret entry has an invalid size"
            }
            input.readBytes()
        }
    }

    override suspend fun write(accountId: String, ciphertext: ByteArray) {
        withContext(Dispatchers.IO) {
            require(ciphertext.isNotEmpty() && ciphertext.size <= 168098) {
                "Protected account secret entry has an invalid size"
            }
            check(directory.exists() || directory.mkdirs()) { "Unable to create the account secret directory" }
            val atomicFile = AtomicFile(entryFile(accountId))
            var output = atomicFile.startWrite()
            var finished = false
            try {
                output.write(ciphertext)
                // Forces the bytes to storage before finishWrite commits them.
                output.fd.sync()
                atomicFile.finishWrite(output)
                finished = true
            } finally {
                // On any failure, failWrite drops the partial file and keeps the last committed
                // entry.
                if (!finished) {
                    atomicFile.failWrite(output)
                }
            }
        }
    }

    override suspend fun delete(accountId: String) {
        withContext(Dispatchers.IO) {
            AtomicFile(entryFile(accountId)).delete()
        }
    }

    /**
     * The name is the lowercase hex SHA-256 of the UTF-8 id, always 64 characters; each byte is
     * masked and padded, so -1 becomes "ff" and 10 becomes "0a".
     */
    private fun entryFile(accountId: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(accountId.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte ->
                (byte.toInt() and 0xff).toString(16).padStart(2, '0')
            }
        return File(directory, "$digest$ENTRY_SUFFIX")
    }

    private companion object {
        const val DIRECTORY_NAME = "account-secret-vault-v1"
        const val ENTRY_SUFFIX = ".vault"
    }
}
