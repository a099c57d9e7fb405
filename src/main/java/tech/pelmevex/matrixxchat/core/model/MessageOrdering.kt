package tech.pelmevex.matrixxchat.core.model

/**
 * Canonical ordering comparator for messages.
 *
 * Order rules:
 * 1) Server-authoritative rows (chatIdx != null) come before client-local placeholders.
 * 2) Within server-authoritative rows, sort by chatIdx ascending, then localId ascending.
 * 3) Within placeholders, sort by localSequence ascending, then localId ascending.
 */
object MessageOrdering : Comparator<Message> {
    override fun compare(left: Message, right: Message): Int {
        val leftPlaceholder = left.chatIdx == null
        val rightPlaceholder = right.chatIdx == null
        // Mixed pair: the row with a chatIdx sorts first regardless of other fields.
        if (leftPlaceholder != rightPlaceholder) {
            return if (!leftPlaceholder) -1 else 1
        }
        val seqOrdering = if (!leftPlaceholder) {
            // Both sides are non-null here because neither is a placeholder.
            requireNotNull(left.chatIdx).compareTo(requireNotNull(right.chatIdx))
        } else {
            left.localSequence.compareTo(right.localSequence)
        }
        if (seqOrdering != 0) return seqOrdering
        // localId breaks ties so equal chatIdx or localSequence still yields a stable total order.
        return left.localId.compareTo(right.localId)
    }
}
