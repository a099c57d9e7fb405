package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.entity.SyncGapEntity

/**
 * Falls back to startIdx only on ties; the cast throws ClassCastException unless T is
 * SyncGapEntity.
 */
class ThenByStartIdxComparator<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues((a as SyncGapEntity).startIdx, (b as SyncGapEntity).startIdx)
}
