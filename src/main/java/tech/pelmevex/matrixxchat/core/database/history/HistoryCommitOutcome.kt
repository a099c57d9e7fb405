/*
 * Lists the two results a history page commit can report: applied or replayed.
 */
package tech.pelmevex.matrixxchat.core.database.history

enum class HistoryCommitOutcome {
    APPLIED,
    REPLAYED,
}
