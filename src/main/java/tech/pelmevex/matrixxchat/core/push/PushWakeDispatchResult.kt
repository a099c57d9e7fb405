/*
 * Outcomes of a wake dispatch: Recovered counts the leader's recovery runs, and
 * CapabilityUnavailable holds the gate state that was not ENABLED.
 */
package tech.pelmevex.matrixxchat.core.push

internal sealed interface PushWakeDispatchResult {
    data object UnknownAccount : PushWakeDispatchResult

    data object Coalesced : PushWakeDispatchResult

    data class Recovered(
        val runs: Int,
    ) : PushWakeDispatchResult

    data class CapabilityUnavailable(
        val state: PushCapabilityState,
    ) : PushWakeDispatchResult
}
