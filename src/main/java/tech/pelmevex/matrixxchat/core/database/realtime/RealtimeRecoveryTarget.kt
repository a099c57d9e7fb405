/*
 * Holds a chat id plus two scope ids that default to zero when only the chat is given.
 */
package tech.pelmevex.matrixxchat.core.database.realtime

data class RealtimeRecoveryTarget(
    val chatId: Long,
    val parentScopeId: Long = 0,
    val itemScopeId: Long = 0,
)
