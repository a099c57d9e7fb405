/*
 * Resolves an opaque account reference against candidate routes by counting the candidates that
 * match, then mapping zero, one or several matches to an outcome.
 */
package tech.pelmevex.matrixxchat.core.session

public object AccountRouteResolutionPolicy {
    public fun resolve(
        opaqueAccountRef: String,
        candidates: List<AccountRouteCandidate>,
    ): AccountRouteResolution {
        if (!AccountRouteReference.isValid(opaqueAccountRef)) return AccountRouteResolution.Missing
        val matches = candidates.filter { candidate ->
            AccountRouteReference.matches(opaqueAccountRef, candidate.opaqueAccountRef)
        }
        // Duplicates are not merged, so three matching candidates give Ambiguous(3) even if they
        // carry the same account id.
        return when (matches.size) {
            0 -> AccountRouteResolution.Missing
            1 -> AccountRouteResolution.Exact(matches.single().accountId)
            else -> AccountRouteResolution.Ambiguous(matches.size)
        }
    }
}
