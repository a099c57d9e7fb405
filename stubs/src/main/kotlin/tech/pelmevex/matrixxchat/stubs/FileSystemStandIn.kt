// A stand-in for the device's file system calls under Robolectric, whose libcore rename does
// nothing. This shadow (installed for all runs through src/test/resources/robolectric.properties)
// keeps Robolectric's own file calls and renames on the host's disk in one atomic step, as the
// device's rename(2) does.
package tech.pelmevex.matrixxchat.stubs

import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class FileSystemStandIn : ShadowLinux() {
    @Implementation
    protected fun rename(oldPath: String, newPath: String) {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE)
        } catch (failure: IOException) {
            // Every failure gives EIO, unlike rename(2)'s specific errno values.
            throw ErrnoException("rename", OsConstants.EIO, failure)
        }
    }
}
