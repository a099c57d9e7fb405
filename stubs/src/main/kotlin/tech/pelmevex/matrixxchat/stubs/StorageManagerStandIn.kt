// A stand-in for the device's storage service under Robolectric, whose StorageManager knows no
// volume for an app path and no free space. This shadow (installed for all runs through
// src/test/resources/robolectric.properties) puts every path on the one internal volume and answers
// what the host's disk holding the app's data directory can still take, as a device answers for
// its data volume.
package tech.pelmevex.matrixxchat.stubs

import android.os.storage.StorageManager
import java.io.File
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

@Implements(StorageManager::class)
class StorageManagerStandIn : ShadowStorageManager() {
    @Implementation
    protected fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    /**
     * Unlike Android, space from clearable cache is not counted here.
     */
    @Implementation
    protected fun getAllocatableBytes(storageUuid: UUID): Long = RuntimeEnvironment.getApplication().dataDir.usableSpace
}
