package tech.pelmevex.matrixxchat.core.push

internal data class PushWakeHint(
    val accountRoute: PushAccountRouteRef,
) {
    /**
     * Keeps the account route out of logs and debug output.
     */
    override fun toString(): String = "PushWakeHint(accountRoute=REDACTED)"
}
