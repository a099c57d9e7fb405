/*
 * Sorts messages by ascending chatIdx, and loadLegacy uses it before dropping duplicate indexes.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.network.MessageDto

/**
 * Orders by chatIdx only.
 */
class ChatIdxComparator : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int =
        compareValues(a.chatIdx, b.chatIdx)
}
