/*
 * States of routing at startup: nothing to do, looking up an account, opening a given chat, or
 * refused with a reason.
 */
package tech.pelmevex.matrixxchat.system

internal sealed interface StartupRouteState {
    data object Idle : StartupRouteState

    data object ResolvingAccount : StartupRouteState

    data class OpenChat(
        val requestId: Long,
        val chatId: Long,
        val title: String,
    ) : StartupRouteState

    data class Rejected(val reason: ExternalRouteRejection) : StartupRouteState
}
