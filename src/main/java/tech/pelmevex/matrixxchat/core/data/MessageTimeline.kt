/*
 * Holds loaded messages plus an optional history window and known gaps; the defaults give an empty
 * timeline.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.HistoryGap
import tech.pelmevex.matrixxchat.core.model.HistoryWindow
import tech.pelmevex.matrixxchat.core.model.Message

data class MessageTimeline(
    val messages: List<Message> = emptyList(),
    val window: HistoryWindow? = null,
    val gaps: List<HistoryGap> = emptyList(),
)
