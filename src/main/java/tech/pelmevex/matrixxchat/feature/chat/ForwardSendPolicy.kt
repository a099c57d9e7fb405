/*
 * Maps the forward sheet state to a single ForwardSendAvailability, testing rules in order so that
 * the first match wins. If every earlier rule fails, the smallest positive slow-mode countdown is
 * used: countdowns of 0, 30 and 12 give SlowMode(12), and all zeros give DestinationUnavailable.
 */
package tech.pelmevex.matrixxchat.feature.chat

object ForwardSendPolicy {
    internal fun evaluate(state: ForwardSheetState): ForwardSendAvailability = when {
        state.selectedMessageLocalIds.isEmpty() -> ForwardSendAvailability.NoMessages
        state.selectedDestinations.isEmpty() -> ForwardSendAvailability.NoDestination
        // One usable destination is enough for Ready, even if the other selected destinations are
        // blocked.
        state.selectedDestinations.any {
            it.capabilityTrusted &&
                it.canSend &&
                it.slowModeRemainingSeconds == 0 &&
                !(it.topicRequired && state.selectedTopic(it) == null)
        } ->
            if (state.forwardContractAvailable) {
                ForwardSendAvailability.Ready
            } else {
                ForwardSendAvailability.ContractUnavailable
            }

        // An untrusted destination takes precedence over a missing topic and over slow mode.
        state.selectedDestinations.any { !it.capabilityTrusted } ->
            ForwardSendAvailability.CapabilityUntrusted

        state.selectedDestinations.any { it.topicRequired && state.selectedTopic(it) == null } ->
            ForwardSendAvailability.MissingTopic

        else -> state.selectedDestinations
            .map { it.slowModeRemainingSeconds }
            .filter { it > 0 }
            .minOrNull()
            ?.let(ForwardSendAvailability::SlowMode)
            ?: ForwardSendAvailability.DestinationUnavailable
    }
}
