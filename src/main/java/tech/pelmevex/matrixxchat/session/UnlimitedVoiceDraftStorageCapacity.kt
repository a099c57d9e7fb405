/*
 * Reports Long.MAX_VALUE allocatable bytes for every directory, so no storage limit applies.
 */
package tech.pelmevex.matrixxchat.session

import java.io.File

object UnlimitedVoiceDraftStorageCapacity : VoiceDraftStorageCapacity {
    override fun allocatableBytes(directory: File): Long = Long.MAX_VALUE
}
