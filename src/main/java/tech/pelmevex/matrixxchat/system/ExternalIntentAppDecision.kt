/*
 * Outcomes of handling an incoming intent: not ours, refused with a reason, or a chat to open by
 * id and title.
 */
package tech.pelmevex.matrixxchat.system

sealed interface ExternalIntentAppDecision {
    data object NotExternal : ExternalIntentAppDecision

    data class Rejected(val reason: ExternalRouteRejection) : ExternalIntentAppDecision

    data class OpenChat(val chatId: Long, val title: String) : ExternalIntentAppDecision
}
