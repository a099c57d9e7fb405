/*
 * Bundles a group's thread settings, manage permission, version, source event and per-thread
 * patches into one immutable value.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class GroupThreadSnapshotPatch(
    val groupId: Long,
    val chatId: Long,
    val enabled: Boolean,
    val maxThreadCount: Int,
    val threadVersion: Long,
    val canManageThreads: Boolean,
    val sourceEventId: Long,
    val updatedAt: Long,
    val threads: List<GroupThreadPatch>,
)
