/*
 * Models the three outcomes of matching an account reference: exactly one account, several
 * matching accounts along with their count, or none.
 */
package tech.pelmevex.matrixxchat.core.session

public sealed interface AccountRouteResolution {
    public data class Exact(val accountId: AccountId) : AccountRouteResolution
    public data class Ambiguous(val matchingAccountCount: Int) : AccountRouteResolution
    public data object Missing : AccountRouteResolution
}
