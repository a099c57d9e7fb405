/*
 * Each merge call goes straight to GroupRecoveryDao with the same argument, so ordering, batching
 * and conflict handling are whatever the DAO does; the store keeps no state of its own.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.dao.GroupRecoveryDao
import tech.pelmevex.matrixxchat.core.database.realtime.GroupMessageReadStatePatch
import tech.pelmevex.matrixxchat.core.database.realtime.GroupThreadSnapshotPatch

/**
 * Forwards the realtime layer's group recovery merges to the group recovery DAO.
 */
internal class RoomRealtimeGroupRecoveryStore(
    private val dao: GroupRecoveryDao,
) : RealtimeGroupRecoveryStore {
    override suspend fun mergeMessageReadStates(patches: List<GroupMessageReadStatePatch>) {
        dao.mergeMessageReadStates(patches)
    }

    override suspend fun mergeThreadSnapshot(snapshot: GroupThreadSnapshotPatch) {
        dao.mergeThreadSnapshot(snapshot)
    }
}
