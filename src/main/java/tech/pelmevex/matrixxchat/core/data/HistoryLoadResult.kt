/*
 * Lists the outcomes a history load can end in as a sealed set, so a when over them must handle
 * every case. Only Stored carries page data; each other case holds just the value it reports.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent
import tech.pelmevex.matrixxchat.core.model.HistoryMissingTarget
import tech.pelmevex.matrixxchat.core.model.HistoryWindow

sealed interface HistoryLoadResult {
    /**
     * Passing only insertedCount yields source LEGACY, null window and focusLocalId, and zero
     * generation and gap count.
     */
    data class Stored(
        val insertedCount: Int,
        val serverBoundaryKnown: Boolean = false,
        val source: HistoryPageSource = HistoryPageSource.LEGACY,
        val window: HistoryWindow? = null,
        val focusLocalId: String? = null,
        val targetGeneration: Long = 0,
        val gapCount: Int = 0
    ) : HistoryLoadResult

    data object SkippedUnauthenticated : HistoryLoadResult

    data class Rejected(
        val code: Int,
        val message: String
    ) : HistoryLoadResult

    data class ContractRejected(val message: String) : HistoryLoadResult

    data class ContractUpgradeRequired(val intent: HistoryLoadIntent) : HistoryLoadResult

    data class SnapshotRestartRequired(val reason: String) : HistoryLoadResult

    data class MissingTarget(
        val target: HistoryMissingTarget,
        val targetGeneration: Long
    ) : HistoryLoadResult
}
