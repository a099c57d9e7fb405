/*
 * Scopes one recovery call to a single chat and an upper event id, and validates that scope on
 * construction.
 */
package tech.pelmevex.matrixxchat.core.data

import tech.pelmevex.matrixxchat.core.database.realtime.RealtimeRecoveryTarget

data class RealtimeRecoveryRequest(
    val chatId: Long,
    val throughEventId: Long,
    val targets: List<RealtimeRecoveryTarget>,
) {
    init {
        require(chatId > 0L && throughEventId > 0L) {
            "Realtime recovery request scope is invalid"
        }
        // An empty target list passes, since all() is true when there is nothing to check.
        require(targets.all { it.chatId == chatId }) {
            "Realtime recovery targets crossed chat scope"
        }
    }
}
