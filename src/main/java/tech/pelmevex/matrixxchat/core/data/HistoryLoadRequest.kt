/*
 * One history load: an intent, with limit 50 and target generation 0 unless given.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.model.HistoryLoadIntent

data class HistoryLoadRequest(
    val intent: HistoryLoadIntent,
    val limit: Int = 50,
    val targetGeneration: Long = 0L
)
