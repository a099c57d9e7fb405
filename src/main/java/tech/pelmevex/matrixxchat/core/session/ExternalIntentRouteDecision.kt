/*
 * Outcomes of routing an external intent: a resolved account and chat target, or one of four
 * rejections, with ambiguity carrying the matching account count.
 */
package tech.pelmevex.matrixxchat.core.session

sealed interface ExternalIntentRouteDecision {
    data class Resolved(
        val accountId: AccountId,
        val target: ExternalChatTarget,
    ) : ExternalIntentRouteDecision

    data object AccountMissing : ExternalIntentRouteDecision

    data class AccountAmbiguous(val matchingAccountCount: Int) : ExternalIntentRouteDecision

    data object InvalidTarget : ExternalIntentRouteDecision

    data object UnsupportedAction : ExternalIntentRouteDecision
}
