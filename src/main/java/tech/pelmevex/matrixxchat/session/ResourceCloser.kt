/*
 * Releases a resource using the first type that matches, with AutoCloseable checked first.
 * Executors, typed arrays, metadata retrievers and DRM sessions follow, and anything else throws
 * IllegalArgumentException.
 */
package tech.pelmevex.matrixxchat.session

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever

import java.util.concurrent.ExecutorService

private fun Any.closeResource() {
    when (this) {
        is AutoCloseable -> close()
        is ExecutorService -> shutdownAndAwait()
        is TypedArray -> recycle()
        is MediaMetadataRetriever -> release()
        is MediaDrm -> release()
        else -> throwIllegalArgument()
    }
}
