/*
 * Reports how many bytes can be allocated in a given directory.
 */
package tech.pelmevex.matrixxchat.session

import java.io.File

interface VoiceDraftStorageCapacity {
    fun allocatableBytes(directory: File): Long
}
