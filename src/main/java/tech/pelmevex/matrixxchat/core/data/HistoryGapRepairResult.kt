/*
 * Outcomes of a history gap repair: Completed carries two counts, and the two objects name the
 * other outcomes.
 */
package tech.pelmevex.matrixxchat.core.data

sealed interface HistoryGapRepairResult {
    data class Completed(val attempted: Int, val remainingDue: Int) : HistoryGapRepairResult
    data object CapabilityUnavailable : HistoryGapRepairResult
    data object SkippedUnauthenticated : HistoryGapRepairResult
}
