/*
 * Writes recovered group state to storage, either as a list of message read-state patches or as a
 * single thread snapshot patch.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.realtime.GroupMessageReadStatePatch
import tech.pelmevex.matrixxchat.core.database.realtime.GroupThreadSnapshotPatch

public interface RealtimeGroupRecoveryStore {
    public suspend fun mergeMessageReadStates(patches: List<GroupMessageReadStatePatch>)

    public suspend fun mergeThreadSnapshot(snapshot: GroupThreadSnapshotPatch)
}
