package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.MessageDto

/**
 * Orders by chatIdx only; the cast throws unless T is MessageDto.
 */
class ChatIdxComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as MessageDto).chatIdx, (b as MessageDto).chatIdx)
}
