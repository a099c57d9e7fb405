/*
 * Orders history gaps by a supplied comparator, breaking its ties by ascending startIdx, which
 * gives repairGaps a deterministic repair order.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity

/**
 * Falls back to startIdx only on ties.
 */
class ThenByStartIdxComparator(
    private val previous: Comparator<SyncGapEntity>,
) : Comparator<SyncGapEntity> {
    override fun compare(a: SyncGapEntity, b: SyncGapEntity): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.startIdx, b.startIdx)
}
