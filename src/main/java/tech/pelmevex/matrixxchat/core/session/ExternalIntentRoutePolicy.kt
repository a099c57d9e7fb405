package tech.pelmevex.matrixxchat.core.session

import java.net.URI

object ExternalIntentRoutePolicy {
    /**
     * Matched against the whole raw path: one slash, then 1 to 128 letters, digits, underscores or
     * hyphens.
     */
    private val ChatTargetPattern = Regex("/[A-Za-z0-9_-]{1,128}")

    fun resolve(
        request: ExternalIntentRouteRequest,
        candidates: List<AccountRouteCandidate>,
    ): ExternalIntentRouteDecision {
        val accountId = when (val resolution = AccountRouteResolutionPolicy.resolve(request.opaqueAccountRef, candidates)) {
            AccountRouteResolution.Missing -> return ExternalIntentRouteDecision.AccountMissing
            is AccountRouteResolution.Ambiguous -> return ExternalIntentRouteDecision.AccountAmbiguous(
                resolution.matchingAccountCount,
            )

            is AccountRouteResolution.Exact -> resolution.accountId
        }
        // Checked only after an exact account match, so a non-VIEW request with no matching
        // account reports AccountMissing.
        if (request.action != ExternalIntentAction.VIEW) {
            return ExternalIntentRouteDecision.UnsupportedAction
        }

        val target = parseChatTarget(request.target) ?: return ExternalIntentRouteDecision.InvalidTarget
        return ExternalIntentRouteDecision.Resolved(accountId, target)
    }

    private fun parseChatTarget(rawTarget: String): ExternalChatTarget? {
        val uri = runCatching { URI(rawTarget) }.getOrNull() ?: return null
        if (!uri.scheme.equals("matrixx", ignoreCase = true)) return null
        if (!uri.host.equals("chat", ignoreCase = true)) return null
        if (uri.userInfo != null || uri.port != -1 || uri.fragment != null || uri.query != null) return null

        val targetToken = uri.rawPath?.takeIf { path ->
            ChatTargetPattern.matches(path)
        }?.removePrefix("/") ?: return null

        // Construction failures in ExternalChatTarget become null, and so InvalidTarget.
        return runCatching { ExternalChatTarget(targetToken) }.getOrNull()
    }
}
