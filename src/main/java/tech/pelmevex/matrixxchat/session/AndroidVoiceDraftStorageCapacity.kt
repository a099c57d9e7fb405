/*
 * Reports how many bytes the system can allocate on the volume that holds a given directory, used
 * to size voice drafts.
 */
package tech.pelmevex.matrixxchat.session

import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import androidx.annotation.RequiresApi
import java.io.File

class AndroidVoiceDraftStorageCapacity(
    context: Context,
) : VoiceDraftStorageCapacity {
    private val storageManager = context.applicationContext
        .getSystemService(StorageManager::class.java)!!

    /**
     * Maps the directory to its volume UUID and then queries that volume. Both StorageManager
     * calls need API 26, so callers must check the version first.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun allocatableBytes(directory: File): Long =
        storageManager.getAllocatableBytes(storageManager.getUuidForPath(directory))
}
