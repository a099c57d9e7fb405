/*
 * Two outcomes of committing a chat sync page: applied, or replayed.
 */
package tech.pelmevex.matrixxchat.core.database.sync

enum class ChatSyncCommitOutcome {
    APPLIED,
    REPLAYED
}
