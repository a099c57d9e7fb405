/*
 * Carries a push wake's account route, with toString keeping the route out of string output.
 */
package tech.pelmevex.matrixxchat.core.push

data class PushWakeHint(
    val accountRoute: PushAccountRouteRef,
) {
    override fun toString(): String = "PushWakeHint(accountRoute=REDACTED)"
}

internal val ACCOUNT_ROUTE_PATTERN = Regex("[A-Za-z0-9_-]{16,128}")
