/*
 * Sync phases: a snapshot still in progress, or complete.
 */
package tech.pelmevex.matrixxchat.core.database.sync

enum class ChatSyncPhase {
    SNAPSHOT_IN_PROGRESS,
    COMPLETE
}
