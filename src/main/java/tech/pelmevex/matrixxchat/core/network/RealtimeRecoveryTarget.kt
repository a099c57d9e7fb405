/*
 * Names a chat to recover, with two scope ids that default to 0 when not given.
 */
package tech.pelmevex.matrixxchat.core.network

data class RealtimeRecoveryTarget(
    val chatId: Long,
    val parentScopeId: Long = 0,
    val itemScopeId: Long = 0,
)
