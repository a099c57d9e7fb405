/*
 * Orders conversations descending by serverSort, then effectiveActivityAt, then chatId, moving to
 * the next key only on ties.
 */
package tech.pelmevex.matrixxchat.core.model

import java.util.Comparator

object ConversationOrdering : Comparator<Conversation> {
    override fun compare(left: Conversation, right: Conversation): Int {
        // Right is compared to left, so larger values sort first.
        val serverOrder = right.serverSort.compareTo(left.serverSort)
        if (serverOrder != 0) {
            return serverOrder
        }

        val activityOrder = right.effectiveActivityAt.compareTo(left.effectiveActivityAt)
        if (activityOrder != 0) {
            return activityOrder
        }

        return right.chatId.compareTo(left.chatId)
    }
}
