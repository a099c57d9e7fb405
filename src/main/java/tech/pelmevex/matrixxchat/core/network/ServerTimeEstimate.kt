/*
 * Result of ServerClock.now: the estimated server time, a trust flag and the server-minus-wall
 * offset.
 */
package tech.pelmevex.matrixxchat.core.network

data class ServerTimeEstimate(
    val epochMillis: Long,
    val trusted: Boolean,
    val offsetMillis: Long,
)
