/*
 * Lists the possible outcomes of the forward send check. Every case except SlowMode is a
 * singleton, and SlowMode carries a countdown.
 */
package tech.pelmevex.matrixxchat.feature.chat

sealed interface ForwardSendAvailability {
    data object Ready : ForwardSendAvailability

    data object ContractUnavailable : ForwardSendAvailability

    data object NoMessages : ForwardSendAvailability

    data object NoDestination : ForwardSendAvailability

    data object CapabilityUntrusted : ForwardSendAvailability

    data object DestinationUnavailable : ForwardSendAvailability

    /** A destination that requires a topic has no topic selected. */
    data object MissingTopic : ForwardSendAvailability

    /**
     * ForwardSendPolicy only builds this with a positive countdown, because zeros are filtered out
     * first.
     */
    data class SlowMode(val remainingSeconds: Int) : ForwardSendAvailability
}
