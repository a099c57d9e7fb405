/*
 * Generic comparator whose type parameter is checked only at runtime, through casts, so it can
 * sort map entries by key.
 */
package tech.pelmevex.matrixxchat.core.network

import java.util.Comparator

// Orders map entries by their string key.
class RealtimeV2ContractCanonicalJsonInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Each argument must be a Map.Entry with a String key; any other value, or a null key,
        // fails the cast and throws.
        val left = a as Map.Entry<*, *>
        val right = b as Map.Entry<*, *>
        // Keys compare with String.compareTo, so the order follows UTF-16 code units and "B" sorts
        // before "a".
        return compareValues(left.key as String, right.key as String)
    }
}
