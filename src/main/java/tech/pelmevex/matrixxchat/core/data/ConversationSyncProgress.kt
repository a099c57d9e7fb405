/*
 * Counts snapshot and change pages, items and replayed pages, all starting at zero.
 */
package tech.pelmevex.matrixxchat.core.data

data class ConversationSyncProgress(
    val snapshotPages: Int = 0,
    val changePages: Int = 0,
    val snapshotItems: Int = 0,
    val changes: Int = 0,
    val replayedPages: Int = 0,
)
